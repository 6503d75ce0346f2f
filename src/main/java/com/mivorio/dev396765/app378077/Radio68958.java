/*
 * An activity that lists radio and audio tracks and controls playback through a bound
 * AudioService, with an AudioCacheService handling downloads and cached copies. The playlist comes
 * from one of two places: it is built at once from resource arrays, or, when it is expandable,
 * Radio68958_PlaylistManager loads, expands and saves it and reports back through local
 * broadcasts. onStart binds both services and registers three local receivers, and onStop saves,
 * unbinds and unregisters them again. Service broadcasts update the seek bar, time, title and
 * buttons, but only while the service holds a playlist that isSamePlaylist with this one. Context
 * menu actions cover ringtone setting behind settings and storage permission steps, sharing,
 * downloads, and track info dialogs filled by background tasks.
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
import android.content.res.Resources;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as both AudioListAdapter callbacks;
 * setupRecyclerView passes this activity to the adapter as context, click listener and menu
 * listener.
 */
public class Radio68958 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	/**
	 * -1 means the app name resource is not yet resolved; onCreate fills it through AppInfo, and
	 * the value is used for the fallback share text when a track gives no text.
	 */
	int appNameResId = -1;
	/**
	 * Holds the light toolbar swatch from onToolbarSwatchReady, which becomes the background of
	 * the player controls.
	 */
	private int toolbarColor;
	/**
	 * The ringtone request code (1 ringtone, 2 notification, 3 alarm) and the track position
	 * carried across the write-settings screen and the storage permission dialog; -1 in either
	 * means nothing is pending, and each path resets both after it finishes.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * showToast reuses one Toast, so quick repeated toggles replace the visible text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	// color of the player text and icons
	private int themeColor = 0xDFFFFFFF;
	// shade of themeColor derived from the toolbar theme
	private int themeDarkColor = 0xDFFFFFFF;

	/**
	 * serviceBound becomes true in onServiceConnected; serviceStarting is set as soon as
	 * bindService is called, and onStop unbinds when either is true so a bind still in flight is
	 * released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * These flags gate the context menu entries and their handlers; ringtone, notification and
	 * alarm start false, so those entries are left out unless a flag is turned on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	/**
	 * Every receiver of this activity is registered with this LocalBroadcastManager, so only
	 * broadcasts from inside the app reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * A new task is started on each cache service connection and is cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	// track info
	int trackInfoScrollY;
	/**
	 * The trackInfo fields hold the content of the track info dialog; the metadata callback or
	 * showTrackInfo fills them, onPrepareDialog reads them, and onSaveInstanceState stores them so
	 * the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated in onCreateDialog for dialog 2 and searched later for its text views and its scroll
	 * view.
	 */
	private View trackInfoView;
	/**
	 * The last stream url whose info lookup reported an error; isNewTrackInfo compares against it
	 * so that url is not fetched again. The field is volatile so writes from the listener callback
	 * are visible to other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched; it is set before showDialog(3), cleared when a result
	 * arrives or the lookup is cancelled, and saved as a Parcelable so a recreated activity knows
	 * a lookup was under way.
	 */
	AudioItem pendingTrack;
	/**
	 * The lookup that is running; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask2 trackInfoTask;

	// playlist can be expanded from the resource arrays and saved to a file
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once the service connects or the list is set up; both
	 * paths clear it so it fires at most once.
	 */
	private boolean playFirstPending;
	// set while the activity is retained for a configuration change
	private boolean retainedForConfigChange;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Present only when the refresh action is kept in the menu; while it is null,
	 * startRefreshAnimation records the request in progressWhenReady, and onCreateOptionsMenu
	 * starts the animation later.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Found lazily by setTimeText; it also hosts the progressUpdater callbacks and is the view
	 * that blinkTimer flashes.
	 */
	private TextView timeCurrentView;

	/**
	 * The list shown in the RecyclerView. It is replaced when the manager delivers a loaded or
	 * expanded playlist, and onServiceConnected may swap it for the service's own instance so both
	 * sides share index and state.
	 */
	private Playlist playlist;

	/**
	 * Taken from the binder's reference in onServiceConnected; it can be null, which is why nearly
	 * every use is guarded.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private TrackInfoTask infoLoader;

	/**
	 * Set from the return value of bindService in onStart, so it is already true before the
	 * connection callback arrives.
	 */
	private boolean cacheConnected;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private boolean blinkVisible = false;
	/**
	 * The last text given to setTrackTitle; the receiver compares it with the no_track string to
	 * decide whether to clear the title, and it is saved in instance state.
	 */
	private String statusText;

	/**
	 * The track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent; it is
	 * consumed once, either on service connection or in setupRecyclerView.
	 */
	private int autoPlayTrack = -1;

	private static boolean defaultEnabled = true;
	/**
	 * A single static checker shared by all instances, used by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker =
			new MivorioActivity.ParentChecker();

	/**
	 * Created with the thread that builds the activity; task callbacks post dialog and toast work
	 * through it.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;

	/**
	 * Registered in onStart for five service actions, and turns service state into seek bar, time,
	 * title and button changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// ignore broadcasts if the current list is not playing
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; a null or unknown string
				// makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before it is reset
						// to zero.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						// The blink is stopped and the time is forced visible, so it is never left
						// hidden partway through a blink.
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is cleared on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// While preparing, the pause button is already shown and the time resets to
					// 0:00 before the first position arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						// refreshPlaybackUi also restarts the once-a-second progressUpdater chain.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// On pause the current time flashes until playback resumes or stops.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}
				// The rows are redrawn so their per-track state follows the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra counts as position 0; the same value feeds the seek bar
					// progress and TimeFormatter, in the same unit that getPosition returns.
					int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					// without a seek bar only the time display is updated
					int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no_track string. Non-empty text while the
				// service is stopped and the title shows something other than no_track blanks the
				// title instead: for example, "Song A" arriving after a stop yields "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// after stopping, the title is cleared instead of showing the new text
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to update
			}
			else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
				// A null message leaves the current title in place.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// results of SetRingtoneService are not shown
			if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the results of LOAD, EXPAND and SAVE requests sent to Radio68958_PlaylistManager;
	 * the playlist itself is not in the intent but is read from the manager's static current
	 * playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app378077.Radio68958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The flag becomes true when the service holds no playlist or one that
				// isSamePlaylist with the current field; only then is the new playlist handed to
				// the service directly below. Because it needs audioService to be non-null, the
				// later audioService calls cannot see null.
				boolean differentPlaylistPlaying = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
						differentPlaylistPlaying = true;
					}
				}
				// A loaded playlist always starts with repeat off, and its shuffle mode comes from
				// getPlaybackOrder, which checks the stored preference first.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Radio68958_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// This carries the service's current track index and playback state into the
					// new playlist before the adapter shows it.
					syncServicePlaylist(playlist);
					setupRecyclerView();
					// The loaded playlist is written back to the same file through the manager.
					savePlaylist();
					if (differentPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// After a reload the flashing time resumes when this list is in the service
					// and paused.
					if (audioService != null
							&& isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev396765.app378077.Radio68958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// rebuild the playlist from the resources
				refreshPlaylistFromResources();
			} else if ("com.mivorio.dev396765.app378077.Radio68958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This handles the same case as PLAYLIST_LOADED without saving, since the EXPAND
				// request asks the manager to save after expanding. The refresh animation stops
				// whether or not a playlist came back.
				boolean differentPlaylistPlaying = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
						differentPlaylistPlaying = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist expandedPlaylist = Radio68958_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupRecyclerView();
					if (differentPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev396765.app378077.Radio68958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev396765.app378077.Radio68958.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local variable shadows the statusText field, so the shown title is not
				// touched.
				String statusText = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws if the status extra does not name a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						// Only an expanding error stops the refresh animation; loading and saving
						// errors leave the screen as it is.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * The preferences file used for the playback order and repeat settings. PLAYLIST_MODE holds a
	 * ShuffleMode name that getPlaybackOrder reads back, and REPEAT_MODE holds a RepeatMode name
	 * that setRepeatMode writes.
	 */
	private static final String PREFS_AUDIO_ACTIVITY = "com.mivorio.dev396765.app378077.AudioActivity";

	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is cast to ServiceBinder, and serviceRef.get() can return null, so the
			// code below checks audioService again.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// refreshPlaybackUi does nothing unless the service's playlist isSamePlaylist with
			// this one.
			refreshPlaybackUi();
			if (audioService != null
					&& isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				// if the service already has a playlist, sync with it,
				// otherwise hand the service this playlist
				Playlist currentPlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty playlist, a matching one is adopted
				// so index and state changes made by the service show here, and the adapter is
				// pointed at it. A different list is left alone, since another playlist is
				// playing. With no list or an empty one, this playlist is handed over with
				// autoplay off.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// The intent's autoplay index wins over playFirstPending, and both are cleared so
				// the pending play starts only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run flips visibility and the flag, so successive runs alternate between shown
			// and hidden; callers that stop the blink set the view VISIBLE so it does not stay
			// hidden.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// updates the seek bar and the time display once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The updater reposts itself 1000 ms later only while the service reports playing, so
			// the chain ends by itself on pause or stop. A position of -1 means none is known and
			// is shown as 0:00.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// With no seek bar the repost goes through the time view, which is also the
					// view refreshPlaybackUi and onStop remove callbacks from.
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cache service is told its working file and asked to load this activity's own
			// cache file, and then a CacheSyncTask reconciles the playlist with the cache.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheConnected = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio68958_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio68958.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheConnected = false;
			// Only the flag and infoLoader are reset; audioCacheService keeps its last value.
			infoLoader = null;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code requestWriteSettingsAccess uses to open the system write-settings
		// screen. resultCode is ignored because the grant is checked directly: if access was
		// granted the ringtone flow continues to the storage permission step, and otherwise the
		// pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingPermissionTrack);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// builds the "listening to" text for sharing a track
	private String buildListeningText(AudioItem item)
	{
		// The result is the title, then album, artist and year in parentheses, then the uri for
		// remote items, wrapped in the listening_to string. For example, title "Song", no album,
		// artist "Band" and year "1999" give "Song (Band, 1999)". With no title the uri alone is
		// used, and with neither the result is "", which callers replace with the app name.
		String track = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				track = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					track += " (";
					if (hasAlbum) {
						track += album;
						if (hasArtist) {
							track += ", " + artist;
						}
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasArtist) {
						track += artist;
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasYear) {
						track += year;
					}
					track += ")";
				}
				if (item.isRemote()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				track = item.uri;
			}
		}

		String ret = track.length() > 0 ? getString(R.string.listening_to, track) : "";
		return ret;
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position)
	{
		// The group id encodes the action and the item id carries the track position, so
		// onContextItemSelected recovers the index from getItemId; an invalid position adds
		// nothing.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a phone radio, as checked by hasTelephony.
			if (ringtoneEnabled && hasTelephony()) {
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
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio68958_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is delegated to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service, then sends the play action with the
			// playlist's current index, or 0 when there is no playlist, through startService so
			// the service receives it as a start command.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio68958.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
				startService(intent);
				// Only the analytics event has an effect here; the two getter results are
				// discarded.
				getPlayEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio68958");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Radio68958.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Radio68958.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// when another playlist is playing, only the selection in this list moves
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Radio68958.this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					// previous and advance only move the selection in this list, and the adapter
					// is notified so the highlight follows.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio68958.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			// when another playlist is playing, only the selection in this list moves
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Radio68958.this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio68958.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as shuffle on, so a tap switches it to
			// SEQUENTIAL.
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				String message = getString(R.string.audio_shuffle_is_on);
				setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, message);
			} else {
				String message = getString(R.string.audio_shuffle_is_off);
				setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, message);
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; a missing playlist or
			// mode is treated as OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF: {
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
				} break;
				case ONE_TRACK: {
					String message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
				} break;
				case ALL_TRACKS: {
					String message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
				} break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// The item id is the track position set by onCreateTrackMenu; INVALID_POSITION (-1) goes
		// to the superclass untouched.
		if (index != ListView.INVALID_POSITION) {
			int group = item.getGroupId();
			switch (group) {
				case 1: {
					if (ringtoneEnabled) {
						// Write-settings access is checked first; without it
						// requestWriteSettingsAccess shows a rationale and, through
						// onActivityResult, comes back to setRingtoneWithPermission with the same
						// code and index.
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, index);
						} else {
							requestWriteSettingsAccess(1, index);
						}
					}
				} return true;
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, index);
						} else {
							requestWriteSettingsAccess(2, index);
						}
					}
				} return true;
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, index);
						} else {
							requestWriteSettingsAccess(3, index);
						}
					}
				} return true;
				case 4: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String text = buildListeningText(audioItem);
								// An item that yields no text is shared as "listening to" with the
								// app name.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(Radio68958.this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(Radio68958.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Radio68958.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				} return true;
				case 6: {
					// show track info for the selected item
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// pendingTrack has to be set before showDialog(3), because
							// onPrepareDialog for that dialog reads it to start the lookup.
							pendingTrack = audioItem;
							showDialog(3);
						}
					}
				} return true;
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Group 11 downloads the track and plays it afterwards: the play
							// intent, with index, playlist id, manager prefix and title, is
							// wrapped in a PendingIntent that the cache service fires after the
							// download.
							int id = IdGenerator.next();
							Playlist pl = playlist;
							String title = audioItem.title;
							PendingIntent pendingIntent = null;
							Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
							intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
							if (pl != null) {
								intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", pl.id);
							}
							intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68958_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
							}
							// A nested PendingIntent that loads the playlist file travels with the
							// play intent, so the list can be restored when playback starts.
							Intent plmIntent = Radio68958_PlaylistManager.createLoadIntent(this, "Radio68958_playlist.json");
							// each PendingIntent gets its own request code
							pendingIntent = PendingIntent.getService(this, IdGenerator.next(), plmIntent, 0);
							intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
							pendingIntent = PendingIntent.getService(this, id, intent, 0);
							if (pendingIntent != null) {
								// A bound cache service is called directly; otherwise the DOWNLOAD
								// action with the same uri and autoplay PendingIntent is sent
								// through startService.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							getPlayEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio68958");
						}
					}
				} return true;
				// Group 12 queues a download without playing it, directly or through a DOWNLOAD
				// intent with AUTOPLAY false.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				} return true;
				case 13: {
					if (playlist != null) {
						// Cancelling a download needs the bound cache service; without it the
						// request is dropped.
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
				} return true;
				case 14:
				case 15: {
					playTrack(index);
					getPlayEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio68958");
				} return true;
				// Group 16 pauses only when this list is in the service and the index is its
				// current track; in the other cases it breaks out and still returns true below.
				case 16: {
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(index)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									Intent intent = new Intent(audioService.getPauseAction(), null, Radio68958.this, audioService.getClass());
									startService(intent);
									return true;
								}
							}
						}
					}
				} break;
				case 17: {
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(index)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									Intent intent = new Intent(audioService.getStopAction(), null, Radio68958.this, audioService.getClass());
									startService(intent);
									return true;
								}
							}
						}
					}
				} break;
				// Group 18 resets progress: for the track now playing in the service it releases
				// the player and zeroes the stored progress; for any other track it only zeroes
				// the progress, which needs the cache service. The adapter then redraws.
				case 18: {
					boolean updated = false;
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.releasePlayer();
								if (audioCacheService != null) {
									String uri = playlist.getUri(index);
									audioCacheService.setProgress(uri, 0);
								}
								updated = true;
							} else if (audioCacheService != null) {
								String uri = playlist.getUri(index);
								audioCacheService.setProgress(uri, 0);
								updated = true;
							}
							if (updated) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
					}
				} break;
				// Group 19 deletes the cached copy, directly or through a DELETE intent when the
				// cache service is not bound.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService  != null) {
								audioCacheService.deleteCached(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
				} return true;
				default:
					return super.onContextItemSelected(item);
			}
			// Groups 16 to 18 reach this point after a break and still count as handled.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio68958_activity_title);

		// inflate the player controls into the stub
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		// The stub is filled with the radio controls layout; if inflation returns null the stub is
		// hidden.
		if (vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps its own root id.
			vs.setInflatedId(View.NO_ID);
			if (vs.inflate() == null) {
				vs.setVisibility(View.GONE);
			}
		}

		// The buttons are wired here, and updatePlayPauseButtons later swaps play and pause
		// visibility.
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

		// The layout must contain the recycler, since it is used below without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean trackInfoShowed = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// trackInfoShowed is true when the info dialog was open or a lookup was pending; it
			// later shortens the playlist load age.
			trackInfoShowed = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				trackInfoShowed = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// The launching intent may ask for a track to play as soon as the service and the list are
		// ready.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;

		// When the manager is idle, an expandable playlist is requested from the saved file with a
		// 24-hour age limit (86,400,000 ms), or 0 when track info was on screen. A fixed list is
		// built at once from the four resource arrays and shown.
		if (!Radio68958_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio68958_track_types, R.array.Radio68958_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = 86400000;
				if (showingTrackInfo || trackInfoShowed) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio68958/radio_playlist_378077_396765_68958";
				builder = builder.fromResources(this,
						R.array.Radio68958_track_files,
						R.array.Radio68958_track_titles,
						R.array.Radio68958_track_descriptions,
						R.array.Radio68958_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaybackOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				setupRecyclerView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio68958_track_types,
						R.array.Radio68958_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio68958_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout parent = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, parent);

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display d = windowManager.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// -1 tells applyThemeColors to take its colors from the toolbar theme, since no swatch
		// exists yet.
		applyThemeColors(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			// Dialog 2 is the track info dialog; both OK and cancel clear showingTrackInfo so it
			// is not restored after recreation.
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			}
			// Dialog 3 shows progress during a lookup. Cancelling it cancels the task and removes
			// the dialog, so the next showDialog(3) builds a fresh one and onPrepareDialog starts
			// a new lookup.
			case 3: {
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is either forced into the action bar with its icon or removed from the menu.
		if (shareAsAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when the playlist can be refreshed, and a refresh
		// requested before the menu existed starts animating here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout parent = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, parent);
	}

	@Override
	protected void onDestroy()
	{
		// onSaveInstanceState has already stored pendingTrack, so clearing it here does not lose a
		// pending lookup across recreation.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();
		if (id == R.id.share) {
			String text = "";
			// When the service has a track, the share text comes from its now-playing text,
			// skipping the no_track placeholder, plus the uri for remote items. Otherwise the
			// playlist's current item is used, and the app name is the last fallback.
			if (audioService != null && audioService.hasTrack()) {
				String itemText = audioService.getNowPlayingText();
				if (itemText != null && itemText.length() > 0 && !itemText.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, itemText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildListeningText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			return true;
		} else if (id == R.id.refresh) {
			// The scroll position and list state are saved before the playlist is re-expanded from
			// the resources.
			savePlaybackState();
			refreshPlaylistFromResources();
			getPlayEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio68958");
			Analytics.trackEvent("Radio", "Refresh", null);
			return true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Radio68958.this, audioService.getClass());
				startService(intent);
			}
			return true;
		} else if (id == R.id.repeat_mode_off) {
			// Repeat choices count as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
			// The shuffle choices leave handled false, so super.onOptionsItemSelected still
			// receives them after the order is set.
			setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and playlist state are saved on every pause, so setupRecyclerView
		// can restore the list position.
		savePlaybackState();
		retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Dialog 2 is filled from the trackInfo fields each time it is shown; a section with
			// an empty value has its heading, divider and text hidden.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textTitle != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textTitle.setText(trackInfoTitle);
						} else {
							textTitle.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// restore the scroll position once laid out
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
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			if (pendingTrack != null) {
				final AudioItem item = pendingTrack;

				// For a live stream, stream info is fetched only if its uri is not the last failed
				// one; a known bad uri shows an empty info dialog at once.
				if (item.type.isLiveStream()) {
					if (isNewTrackInfo(item.uri)) {
						pendingTrack = item;
						StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
							@Override
							public void onLoaded(TrackMetadata2 info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// The failed url is recorded so the same stream is not fetched
								// again.
								lastBadHtml = url;
							}
						};
						StreamInfoTask infoTask = new StreamInfoTask(listener);
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{item.uri});
						return;
					} else {
						showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
						return;
					}
				}
				pendingTrack = item;
				// The metadata callback dismisses the progress dialog, fills the fields (missing
				// metadata becomes empty strings, the description comes from the item) and opens
				// dialog 2.
				MetadataCallback metadataCallback = new MetadataCallback() {
					@Override
					public void onMetadata(TrackMetadata metadata) {
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(3);
						trackInfoTitle = item.title;
						trackInfoArtist = metadata != null ? metadata.artist : "";
						trackInfoAlbum = metadata != null ? metadata.album : "";
						trackInfoYear = metadata != null ? metadata.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
					}
				};

				if (item.isAsset()) {
					MetadataLoadTask metaTask = new MetadataLoadTask(metadataCallback);
					trackInfoTask = metaTask;
					try {
						String pathName = item.uri;
						String subfolder = playlist != null ? playlist.folder : null;
						// Asset paths are prefixed with the playlist folder: folder "music" and
						// uri "a.mp3" give "music/a.mp3".
						if (subfolder != null && !"".equals(subfolder)) {
							pathName = subfolder + "/" + pathName;
						}
						metaTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathName)});
					} catch (IOException ex) {
						// If the asset cannot be opened, the lookup state is cleared and the
						// dialog removal and error toast are posted to the main handler.
						ex.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									Toast.makeText(Radio68958.this, R.string.could_not_get_media_info, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} else {
					// Items that are not assets are looked up by uri with RemoteInfoTask.
					RemoteInfoTask metaTask = new RemoteInfoTask(metadataCallback);
					trackInfoTask = metaTask;
					metaTask.execute(new String[]{item.uri});
				}
			} else {
				// Without a pending item the progress dialog is dismissed with an error toast.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio68958.this, "Unable to get info for track", Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// if the request is cancelled, the result arrays are empty
		switch (requestCode) {
			// Codes 1 to 3 are the request codes passed by setRingtoneWithPermission, and
			// pendingPermissionTrack holds the track position.
			case 1: {
				// An empty result array means the request was cancelled, and nothing is set.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}
		// The pending request is cleared after every result, including codes that go to the
		// superclass.
		pendingRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// reload or re-expand an expandable playlist depending on its status
		if (playlistExpandable) {
			// Back from the stopped state, an expanded playlist is expanded again and a saved one
			// is reloaded with the 24-hour age limit; any other status leaves the list as it is.
			AdHelper.reset();
			PlaylistStatus status = Radio68958_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag marks recreation for a configuration change and is cleared on the next onPause.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise the key
		// is absent and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollArea = trackInfoView.findViewById(R.id.scrollview);
				if (scrollArea != null) {
					trackInfoScrollY = scrollArea.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

		// serviceStarting stops a second bindService call before the first connection arrives.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheConnected) {
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			// A true return only means the bind request was accepted; audioCacheService stays
			// unset until onServiceConnected.
			cacheConnected = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null, and onStop nulls them, so start
		// and stop stay paired and no receiver is registered twice.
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68958.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68958.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68958.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// This uses any audioService kept from an earlier binding, before the new connection
		// arrives.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio68958_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache task is cancelled before the cache service is unbound, so its loop stops at
		// the next isCancelled check.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheConnected) {
			unbindService(cacheServiceConnection);
			cacheConnected = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The view references are dropped so they are looked up again; a null trackTitleView also
		// makes refreshPlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// The blink restarts from onServiceConnected when the track is still paused.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int lightSwatchColor, int darkSwatchColor) {
		// -1 means no light swatch, which keeps the current controls background.
		if (lightSwatchColor != -1) {
			toolbarColor = lightSwatchColor;
			LinearLayout controlContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (controlContainer != null) {
				controlContainer.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(darkSwatchColor);
	}

	@Override
	public void onTrackClick(int index)
	{
		// Negative indexes from the adapter are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getPlayEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio68958");
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private boolean canWriteSettings() {
		// Before API 23 the settings write access was granted at install time, so it always counts
		// as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Radio68958.this);
		} else {
			return true;
		}
	}

	private static String getPlayEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences(PREFS_AUDIO_ACTIVITY, Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaybackOrder()
	{
		// The order comes from the stored preference first, then the playlist, then the service,
		// and SEQUENTIAL last. A stored name that is not a ShuffleMode constant makes valueOf
		// throw.
		String storedMode = getAudioPreferences().getString(PLAYLIST_MODE_PREF, null);
		Playlist.ShuffleMode playlistMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (playlistMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
		// phone radio.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// This is true whenever the service's playlist isSamePlaylist with this one, including
		// while paused or stopped.
		if (audioService != null && playlist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(currentPlaylist)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	private boolean isNewTrackInfo(String track)
	{
		// A null track is never new, so no lookup starts for it.
		return track != null && !track.equals(lastBadHtml);
	}

	// true if the cached file for the given cache path exists
	private boolean isCachedFileAvailable(String path)
	{
		// The cache service maps the cache file name to a path, and the check reads the file
		// system directly; a missing service or an empty name gives false.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68958.PlaylistManager.action.LOAD", null, this, Radio68958_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68958_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void playTrack(int index)
	{
		if (playlist != null) {
			// The current index changes even when nothing is played below, for example when the
			// adapter has no item there or the service is not bound.
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		// The playlist is handed to the service before the play action, so the index in the intent
		// refers to this list.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio68958.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view makes refreshPlaybackUi write the new now-playing text.
			trackTitleView = null;
			// Without a binding the same intent is used to bind, and the UI refresh then happens
			// in onServiceConnected.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void refreshPlaylistFromResources()
	{
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68958.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio68958_PlaylistManager.class);
		// An empty base playlist with path, id and modes is placed in the manager's static slot
		// before EXPAND is sent, because the intent carries only resource ids and the file name.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio68958/radio_playlist_378077_396765_68958";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio68958_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio68958_track_files);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio68958_track_titles);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio68958_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68958_track_types);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68958_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until PLAYLIST_EXPANDED or an expanding error arrives.
		startRefreshAnimation();
	}

	private String getRingtoneTypeName(int type)
	{
		int stringId;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringId = R.string.ringtone;
			} break;
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringId = R.string.notification_sound;
			} break;
			case RingtoneManager.TYPE_ALARM: {
				stringId = R.string.alarm_sound;
			} break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	private void refreshPlaybackUi()
	{
		// The UI is refreshed only when this list is in the service. The title is set only when
		// trackTitleView is null, and a position of -1 shows 0:00.
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Any queued updater is removed before reposting, so only one once-a-second
					// chain runs.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void requestWriteSettingsAccess(final int requestCode, final int index) {
		// The request is stored before the rationale is shown; the OK button opens the system
		// write-settings screen for this package with request code 50, and cancel or dismiss
		// clears it.
		pendingRequestCode = requestCode;
		pendingPermissionTrack = index;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingPermissionTrack = -1;
								break;
							}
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

	private void savePlaybackState()
	{
		int currentPosition = 0;

		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when none is fully visible, together
			// with the playlist's state name and current index; commit writes synchronously.
			currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentPosition == -1) {
				currentPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// The playlist goes through the manager's static slot because the SAVE intent carries only
		// the file name.
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68958.PlaylistManager.action.SAVE", null, this,
				Radio68958_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68958_playlist.json");
		Radio68958_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// hands a newly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service's list does not match the current field and is not the same as the new
		// one, the method returns without handing anything over. Otherwise the service's current
		// index is kept if it still points at its current item, or is found again in the new list
		// by item and then by uri; for example, if the service's current item moved to row 2, the
		// new playlist's index becomes 2.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes the service's playback state so rows draw the right
				// state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void setPlaylistOrder(Playlist.ShuffleMode order, String toastMessage)
	{
		if (playlist != null) {
			// The order is applied to this list and to whatever list the service holds, which may
			// be a different playlist, and is then stored.
			playlist.shuffleMode = order;
		}
		Playlist np = null;
		if (audioService != null) {
			np = audioService.getPlaylist();
		}
		if (np != null) {
			np.shuffleMode = order;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, order.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null) {
			// Repeat goes through the service's setter, while this playlist's field is set
			// directly; the mode name is then stored.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRingtoneWithPermission(int requestCode, int index)
	{
		// The request is stored first, because the rationale dialog reads pendingRequestCode as
		// its permission request code, which onRequestPermissionsResult maps back to a ringtone
		// type.
		pendingRequestCode = requestCode;
		pendingPermissionTrack = index;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Radio68958.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio68958.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain the request before asking again
				String message = getString(R.string.file_save_permission_request);
				showPermissionRationale(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Radio68958.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingPermissionTrack = -1;
										break;
									}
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
				// the result arrives in onRequestPermissionsResult
				ActivityCompat.requestPermissions(Radio68958.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With storage access already granted, the ringtone is set at once and the pending
			// request is cleared.
			switch (requestCode) {
				case 1: {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void setRingtone(int index, int ringtoneType)
	{
		// Setting a sound needs mounted external storage, a valid index and an item that is not a
		// live stream; TYPE_RINGTONE also needs telephony, while the other types do not.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// SetRingtoneService receives the item, the playlist folder and the
							// ringtone type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setupRecyclerView()
	{
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68958);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// The scroll position saved by savePlaybackState is restored, starting at row 0 the
			// first time.
			int currentPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentPosition);
			}
		}

		// start a pending autoplay unless the service is busy with this playlist
		if (playlist != null && audioService != null) {
			// A pending play starts only when the service is stopped, or paused on a different
			// playlist. autoPlayTrack is cleared even if it did not start, and when nothing is
			// pending the method returns early.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			playFirstPending = false;
		}
	}

	/**
	 * Shows a dialog explaining a permission request.
	 *
	 * @param message
	 * @param positiveClickListener
	 * @param cancelListener
	 */
	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener positiveClickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok_button, positiveClickListener)
				.setNegativeButton(R.string.cancel_button, positiveClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String message)
	{
		// Empty messages are skipped; the single Toast is created on first use and only its text
		// changes afterwards.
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

	private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
		// The lookup state is cleared at once, and the dialog work is posted to the main handler.
		trackInfoTask = null;
		pendingTrack = null;
		if (mainHandler != null) {
			// the Runnable is run on the UI thread
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Empty info is recognised by identity with the shared empty-stream object,
					// and in that case only the item title is shown.
					if (info == null || info == TrackMetadata2.getEmptyStreamInfo()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String eol = System.getProperty("line.separator");
						String title = item.title;
						// A non-empty song title is appended after a blank line, giving "Station",
						// blank line, "Song".
						if (info.getSongTitle().length() > 0) {
							title += eol + eol + info.getSongTitle();
						}
						trackInfoTitle = title;
						String shoutcast = "";

						// A nonzero status reads as online; the lines below add current and unique
						// listeners, peak, maximum and bitrate.
						if (info.status != 0) {
							shoutcast += getString(R.string.metadata_status_online);
						} else {
							shoutcast += getString(R.string.metadata_status_offline);
						}
						shoutcast += eol;
						shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcast += eol;
						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += eol;
						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += eol;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = shoutcast;
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					String label;
					// The analytics label depends on whether the uri equals the last failed one.
					if (isNewTrackInfo(item.uri)) {
						label = "Valid 7.html";
					} else {
						label = "Invalid 7.html";
					}
					Analytics.trackEvent("Radio", "Show Track Info", label);
				}
			});
		}
	}

	private void startRefreshAnimation()
	{
		// Before the menu item exists the request is stored in progressWhenReady, and
		// onCreateOptionsMenu applies it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void setTimeText(String time)
	{
		// The time view is looked up lazily, because onCreate may run before the controls are
		// inflated.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTrackTitle(String nowPlaying)
	{
		// statusText is recorded even when the view is missing, so onSaveInstanceState keeps the
		// title.
		statusText = nowPlaying;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(nowPlaying);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isCurrentPlaying = false;

		// Pause shows only when playing and this list is in the service; in every other case play
		// shows. The stop button is not touched.
		if (playing) {
			if (isCurrentPlaylistPlaying()) {
				isCurrentPlaying = true;
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void applyThemeColors(int darkToolbarColor)
	{
		// -1 takes the primary color of the toolbar theme when the theme attribute resolves;
		// otherwise themeColor keeps its current value. themeDarkColor is the theme's accent, with
		// themeColor as the fallback.
		if (darkToolbarColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				darkToolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				themeColor = darkToolbarColor;
			}
		} else {
			themeColor = darkToolbarColor;
		}
		themeDarkColor = themeColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			themeDarkColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), themeColor);
		}

		// play, pause, stop and both text views are tinted with themeColor.
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(themeColor);
		}
		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// brings the cache states of the playlist items in line with the cached files and playback
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The task runs in the background and reads the activity's fields directly. With a service
		 * it fixes cached flags, re-queues downloads when the network allows, marks stale PLAYING
		 * or STREAMING items as STOPPED and sets the current item's state from the service;
		 * without a service it only fixes cached flags.
		 */
		Radio68958 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			AudioService currentService = activity.audioService;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				String storageState = Environment.getExternalStorageState();
				boolean cacheReadable = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean canDownload = NetworkState.isDownloadAllowed();
				if (currentService != null) {
					boolean samePlaylist = currentPlaylist.isSamePlaylist(currentService.getPlaylist());
					// When another playlist is in the service, items are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = samePlaylist ? currentService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A cached flag is dropped when storage is unreadable or the
									// file is gone.
									if (!(cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (currentService.isPlaying()) {
									if (currentService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current item that is neither playing nor paused gets no
									// state write.
									if (!currentService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// Without a service only the flags are fixed, and items whose
								// state is already right are skipped without counting as a change.
								if (cacheItem.cached) {
									if (cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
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

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The adapter is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
