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
 * Acts as its own listener three ways: button clicks arrive in onClick, row taps from the
 * AudioListAdapter arrive in onTrackClick, and the adapter asks onCreateTrackMenu to fill each
 * row's context menu, whose selections come back through onContextItemSelected.
 */
public class Radio68981 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	// Constants for saving state
	private static final String LIST_INDEX = "listIndex";
	/**
	 * These keys, with LIST_INDEX, go into the activity's own getPreferences store in
	 * savePlaybackState, which is a different file from PREFS_NAME; LIST_INDEX is read back in
	 * refreshPlaylistView to restore the scroll position.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in onCreate
	 * so that a pending or visible track info dialog, the refresh progress and the title text
	 * survive recreation such as a rotation.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Ids for the showDialog mechanism; onCreateDialog builds each dialog once and onPrepareDialog
	 * refills it on every show, and preparing DIALOG_GETTING_TRACK_INFO is the step that starts
	 * the info-loading task.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * One file name is shared by load, save and expand requests to the playlist manager and by the
	 * pending load intent built for download-and-play, so all of them refer to the same stored
	 * playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio68981_playlist.json";

	// Shared Preference Key Strings
	private static final String PREFS_NAME = "com.mivorio.dev396765.app378077.AudioActivity";
	/**
	 * Both values are stored as enum names in the PREFS_NAME preferences by setPlaylistMode and
	 * setRepeatMode; getPlaylistMode turns the shuffle name back into an enum with valueOf.
	 */
	private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	private static boolean enabledByDefault = true;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Only set when onToolbarSwatchReady receives a colour other than -1; it then also paints the
	 * music_controls layout.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even if the title view is missing, saved in the
	 * instance state and compared with the no_track string to decide whether a stop should blank
	 * the title.
	 */
	private String statusText;

	/**
	 * Obtained once in onCreate; every receiver below is registered and unregistered through it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is created and registered in onStart and unregistered and set to null in
	 * onStop, so a non-null value means the receiver is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Started each time the cache service connects and cancelled in onStop, which also drops the
	 * reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Looked up lazily by setTrackTitle; playTrack and onStop reset it to null, and syncPlaybackUi
	 * only copies the service's now-playing text into the title while it is null.
	 */
	private TextView trackTitleView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the built options menu contains the refresh item; updateRefreshMenu
	 * expands its action view to show progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed, so onCreateOptionsMenu can start
	 * the progress once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; onCreate sets it to true
	 * when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is up; its OK button and cancel clear it, and onCreate uses
	 * it to choose the playlist load age.
	 */
	boolean showingTrackInfo;

	private TrackInfoTask loadTrackInfoTask;
	/**
	 * URI of the last stream whose info request ended in an HTTP or bad-HTML error; a stream with
	 * this URI is not fetched again. Being volatile, a write from the loader's callback is seen by
	 * later reads on any thread.
	 */
	volatile String lastBadTrackInfoHtml;
	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the description, captured on save and reapplied after layout in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Values shown by the track info dialog; a null or empty one hides its heading, divider and
	 * text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The running info loader (StreamInfoTask, MetadataLoadTask or RemoteInfoTask); cancelling the
	 * progress dialog or destroying the activity cancels it.
	 */
	TrackInfoTask2 trackInfoTask2;
	/**
	 * Item whose info was requested from the context menu; onPrepareDialog consumes it, and while
	 * non-null it is saved so loading restarts after recreation.
	 */
	AudioItem trackInfoItem;

	// track progress
	private SeekBar seekBar;

	// playlist
	private Playlist playlist;
	/**
	 * When true, track 0 starts once the service is connected; onCreate sets it to false and each
	 * path that acts on it clears it again.
	 */
	private boolean playFirstOnConnect;
	/**
	 * Chooses between the playlist manager and the static resource playlist; onRestart and onStop
	 * also check it before reloading or saving.
	 */
	private boolean playlistExpandable;

	/**
	 * -1 until onCreate resolves it; used for the app name in fallback share text.
	 */
	int appNameResId = -1;
	/**
	 * Sound kind (1 ringtone, 2 notification, 3 alarm) waiting on a permission, with
	 * pendingPermissionTrack holding the track index; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionTrack = -1;

	// Cache stuff
	private AudioCacheService audioCacheService;
	/**
	 * Set from bindService's return value in onStart, so it is true while a bind is in progress as
	 * well as after the connection arrives.
	 */
	private boolean cacheBound;

	// Context menu entries that are offered
	private boolean ringtoneMenuEnabled = false;
	/**
	 * With these three false, onCreateTrackMenu adds no ringtone, notification or alarm entries
	 * and onContextItemSelected ignores those groups.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;

	/**
	 * Replaced in onStart by the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 if none; it is
	 * played once and then reset to -1 so reconnects do not replay it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * A single Toast reused by showToast, so repeated mode toggles replace the text on screen
	 * instead of queuing new toasts.
	 */
	private Toast toast = null;
	private int toolbarTextColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	// ============================================================
	// Service connection
	// ============================================================

	// The AudioService that we're connected to

	private AudioService audioService;

	// Variables for the AudioService service connection

	private boolean serviceBound = false;
	/**
	 * Set before bindService so onStart does not bind a second time while a connection is still
	 * pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * On connect it takes the service, brings the controls up to date, settles which Playlist
	 * object the activity and service share, and then starts any requested auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			// The binder carries a reference to the service object itself, so the activity calls
			// its methods directly instead of only sending intents.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			hasCurrentTimeView();
			syncPlaybackUi();

			// A service already paused on this playlist stops the blinking, so the time stays
			// steady.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

				if (blinkTimer != null) {
					blinkTimer.stop();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();

				// An empty service receives this activity's playlist. A service already holding
				// the same tracks keeps its own Playlist, and the activity and adapter switch to
				// that object so they see the service's current index and state. A service holding
				// other tracks is left alone.
				if (serviceList == null || serviceList.size() == 0) {
					// Copy current playlist to service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingEnabled());
				} else {

					// If the service holds the same tracks, use its playlist
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();

						// Update the adapter's playlist if the adapter exists
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				isCachingEnabled();

				// autoPlayTrack wins over playFirstOnConnect; both are consumed here so a later
				// reconnect does not start playback again.
				if (autoPlayTrack >= 0) {

					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					playFirstOnConnect = false;

				} else if (playFirstOnConnect) {

					playTrack(0);
					playFirstOnConnect = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The cache service is pointed at its working file and asked to load this screen's
			// cache file before the sync task reads cache entries.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio68981_cache.dat");

			isCachingEnabled();
			// A fresh task is needed each time, as an AsyncTask can only be executed once; it
			// reaches the playlist and both services through the activity field.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio68981.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// On disconnect the flag drops so onStart binds again; loadTrackInfoTask is cleared
			// with it.
			cacheBound = false;
			loadTrackInfoTask = null;
			isCachingEnabled();
		}
	};

	// ============================================================
	// Blinking time display
	// ============================================================

	private boolean blinkVisible = false;
	/**
	 * Found lazily by setCurrentTimeText; progressUpdater and the blink timer both depend on it
	 * being set.
	 */
	private TextView currentTimeView;
	private ImageButton playButton, pauseButton, stopButton;

	/**
	 * Each tick shows or hides the time and flips blinkVisible; starting from false, the first
	 * tick hides the text and the second shows it again, giving a blink at the timer's period.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// ============================================================
	// Play position
	// ============================================================

	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Polls the service once a second for the position and writes it to the seek bar, when
	 * present, and the time text.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {

			if (audioService != null) {

				if (seekBar != null) {

					final int position = audioService.getPosition();

					// The service reports -1 when it has no position, shown as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Keep updating while playing
					if (audioService.isPlaying()) {
						// The runnable reposts itself only while playing, so the loop ends by
						// itself after a pause or stop; syncPlaybackUi starts it again.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {

					// Without a seek bar only the time text is updated, and the next poll is
					// posted on the time view instead.
					hasCurrentTimeView();

					final int position = audioService.getPosition();

					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}

					// Keep updating while playing
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// ============================================================
	// Fixed feature switches
	// ============================================================

	private static boolean isCachingEnabled() {
		// A constant false; passing it to setAutoPlay means a playlist handed over on connect does
		// not start playing by itself.
		return false;
	}

	private static boolean hasCurrentTimeView() {
		return true;
	}

	private static boolean hasTrackNumberView() {
		return false;
	}

	private static boolean hasTrackTitleView() {
		return true;
	}

	/**
	 * Applied to every playlist installed from the playlist manager, replacing whatever repeat
	 * mode it was loaded with.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	// ============================================================
	// Broadcast receivers
	// ============================================================

	// Receives broadcasts about the state of the audio service

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors the service's broadcasts into the controls: state changes switch buttons,
		 * blinking and time, position changes move the time, and now-playing text and errors go to
		 * the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			// The early return for a service playing some other playlist keeps another screen's
			// playback from changing these controls.
			final String action = intent.getAction();

			// If this is not the current playlist any more, then this
			// receiver should take no action.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {

				// The state arrives as an enum name; valueOf throws on an unknown name and on a
				// null extra, so a STATE_CHANGED broadcast must carry this extra.
				final String extra = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(extra)) {
				// Preparing shows the pause button and starts the blink from 0:00 before any
				// position is known.
				case Preparing:

					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// On stop the title is blanked unless it already shows the no_track text; the seek
				// bar is looked up again first because onStop drops it.
				case Stopped:

					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);

					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// syncPlaybackUi restarts the one-second progress loop, which ended when playback
				// last stopped or paused.
				case Playing:

					hasTrackNumberView();
					hasCurrentTimeView();
					syncPlaybackUi();

					updatePlayPauseButtons(true);

					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// Stopping the blink while forcing the view visible leaves a steady time display
				// for the paused position.
				case Paused:

					updatePlayPauseButtons(false);

					if (blinkTimer != null) {
						blinkTimer.stop();
					}
					if (currentTimeView != null) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				default:
					break;
				}

				// Rows are redrawn after every state change so the adapter's per-row play
				// indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {

					// Positions use the same units as getPosition and TimeFormatter; a missing
					// extra counts as 0.
					final int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));

				} else {

					hasCurrentTimeView();

					final int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);

					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				hasTrackTitleView();

				final String extra = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");

				String message;

				// A null or empty text falls back to the no_track string; a non-empty one is shown
				// unless the service has stopped while a real title is up, which blanks it.
				if (extra == null || extra.length() == 0) {

					message = getString(R.string.no_track);

				} else {

					message = extra;

					// If the service has stopped, clear the status text
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						message = "";
					}
				}

				setTrackTitle(message);

			} else if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {

				// Only an ERROR broadcast enters this branch; its message, when present, replaces
				// the title.
				final String extra = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");

				if (extra != null) {
					setTrackTitle(extra);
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

	// ============================================================
	// Button handling
	// ============================================================

	@Override
	public void onClick(View view) {

		// A click with no view is ignored.
		if (view != null) {

			final int id = view.getId();

			// Play hands the whole playlist to the service and then starts it with a play action
			// for the playlist's current index.
			if (id == R.id.play) {

				if (audioService != null) {

					// Hand our playlist to the audio service and tell it to play
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, Radio68981.this, audioService.getClass());

					// Without a playlist the index sent is 0.
					final int index = playlist != null ? playlist.getCurrentIndex() : 0;

					intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio68981");
				}

			} else if (id == R.id.pause) {

				// Pause and stop only send an action intent to the service; with no connection the
				// click does nothing.
				if (audioService != null) {

					Intent intent = new Intent(audioService.getPauseAction(), null,
							Radio68981.this, audioService.getClass());

					startService(intent);
				}

			} else if (id == R.id.stop) {

				if (audioService != null) {

					Intent intent = new Intent(audioService.getStopAction(), null,
							Radio68981.this, audioService.getClass());

					startService(intent);
				}

			} else if (id == R.id.prev) {

				// When the service is playing this playlist it moves to the previous track itself;
				// otherwise only the local selection moves and the list is redrawn, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Radio68981.this, audioService.getClass());

					startService(intent);

				} else {

					if (playlist != null) {
						playlist.previous();

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.next) {

				// Same split as previous: service-driven when this playlist is playing, otherwise
				// a MANUAL advance of the local selection only.
				if (isPlayingThisPlaylist()) {

					Intent intent = new Intent(audioService.getNextAction(), null,
							Radio68981.this, audioService.getClass());

					startService(intent);

				} else {

					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.indicator_shuffle) {

				// Toggle the shuffle mode (in service, playlist, and saved) and show a note
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {

				// Step the repeat mode (in service, playlist, and saved) and show a note
				final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF, so the first tap gives ONE_TRACK.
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

	// ============================================================
	// Menu handling
	// ============================================================

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Stays false for items not acted on here, which are then offered to the base class.
		boolean handled = false;

		switch (item.getItemId()) {

		case R.id.share:

			// The share text is built from the service's now-playing text plus the remote URI, or
			// from the selected item when nothing is playing, and falls back to the app name so
			// the text is never empty.
			String messageContent = "";

			if (audioService != null && audioService.hasTrack()) {

				final String currentTitle = audioService.getNowPlayingText();

				// The no_track placeholder is not treated as a title.
				if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {

					messageContent = getString(R.string.listening_to, currentTitle);
				}

				final AudioItem serviceItem = audioService.getCurrentItem();

				// Only a remote item has its URI appended, separated from any title by one space.
				if (serviceItem != null && serviceItem.isRemote()) {

					if (messageContent.length() > 0) {
						messageContent += " ";
					}

					messageContent += serviceItem.uri;
				}

			} else if (playlist != null && playlist.getCurrentIndex() != -1) {

				// Not playing anything, but we have a playlist. Describe the current item
				messageContent = describeItem(playlist.getCurrentItem());
			}

			if (messageContent.length() == 0) {

				// Ensure we never send an empty message
				messageContent = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			}

			final Intent shareActivity = new Intent(Intent.ACTION_SEND);
			shareActivity.setType("text/plain");
			shareActivity.putExtra(Intent.EXTRA_TEXT, messageContent);

			startActivity(shareActivity);

			handled = true;
			break;

		// This screen has no jump-to-track action; the item only shows a toast.
		case R.id.goto_current_track:

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
			break;

		case R.id.stop:

			if (audioService != null) {

				Intent intent = new Intent(audioService.getStopAction(), null,
						Radio68981.this, audioService.getClass());

				startService(intent);
			}

			handled = true;
			break;

		// Saves the scroll position and playback state first, then asks the manager to rebuild the
		// playlist from resources and starts the refresh progress.
		case R.id.refresh:

			savePlaybackState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio68981");
			Analytics.trackEvent("Radio", "Refresh", null);

			handled = true;
			break;

		// These menu items pass a null message, so the mode changes without a toast.
		case R.id.shuffle_mode_off:
			// Switch back to "no shuffle" mode
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			// Go to "shuffle" mode
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// The repeat items only act when there is a playlist; without one they fall through to the
		// base class.
		case R.id.repeat_mode_off:
			// Switch back to "no repeat" mode
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			// Go to "repeat one track" mode
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			// Go to "repeat all tracks" mode
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		default:
			break;
		}

		// Items this method did not handle are passed to the base class.
		if (!handled) {

			if (super.onOptionsItemSelected(item)) {

				handled = true;
			}
		}

		return handled;
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	// ================================================================================

	private void showToast(final String message) {

		// Null or empty messages are ignored; otherwise the shared Toast is created once and
		// reused.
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

	// ================================================================================

	private void setTrackTitle(final String message) {

		// The text is stored before the view lookup so saved state keeps it even when the layout
		// has no title view.
		statusText = message;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	// ================================================================================

	private void setCurrentTimeText(final String text) {

		// The view is found once and cached; a layout without it makes this a no-op.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {

			currentTimeView.setText(text);
		}
	}

	// ================================================================================

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Each context item's id is the track index given in onCreateTrackMenu, and its group id
		// picks the action.
		final int contextItemID = item.getItemId();

		// Items without an id did not come from onCreateTrackMenu.
		if (contextItemID == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {

		// Only the item is stored here; showDialog runs onPrepareDialog, which starts the loader
		// for it.
		case 6: // Track info

			if (playlist != null) {

				AudioItem selectedItem = playlist.getItem(contextItemID);

				if (selectedItem != null) {

					selectedItem.type.isLiveStream();
					trackInfoItem = selectedItem;

					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		case 1: // Ringtone

			// Setting a sound needs two grants in turn: the system write-settings permission,
			// asked for through a settings screen, and then storage permission, checked in
			// setSoundWithPermission.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(1, contextItemID);
				} else {
					requestWriteSettingsPermission(1, contextItemID);
				}
			}
			break;

		case 2: // Notification sound

			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, contextItemID);
				} else {
					requestWriteSettingsPermission(2, contextItemID);
				}
			}
			break;

		case 3: // Alarm sound

			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, contextItemID);
				} else {
					requestWriteSettingsPermission(3, contextItemID);
				}
			}
			break;

		case 4: // Share

			if (shareMenuEnabled) {

				Intent shareIntent = null;

				if (playlist != null) {

					AudioItem selectedItem = playlist.getItem(contextItemID);

					if (selectedItem != null) {

						final String description = describeItem(selectedItem);
						// A selected item with no title and no URI gives an empty description, so
						// the app-name text is shared instead.
						final String message = description.length() == 0
								? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : description;

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);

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
			break;

		// Builds a PendingIntent that plays this track in AudioService, carrying the playlist id,
		// the manager's key prefix, the title and a pending load intent, and gives it to the cache
		// service's download so playback starts once the file is fetched.
		case 11: // Download and play

			if (playlist != null) {

				AudioItem selectedItem = playlist.getItem(contextItemID);

				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

					// Each PendingIntent gets its own request code from IdGenerator, so the play
					// and load intents stay distinct instead of being matched as one.
					final int intentId = IdGenerator.next();

					Playlist currentPlaylist = playlist;

					final String selectedTitle = selectedItem.title;

					Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null,
							Radio68981.this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", contextItemID);
					playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					// The prefix and the pending load intent let the service reach and reload this
					// playlist from the manager.
					playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
							Radio68981_PlaylistManager.getKeyPrefix());

					if (selectedTitle != null && !selectedTitle.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", selectedTitle);
					}

					final Intent loadIntent = Radio68981_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
							this, IdGenerator.next(), loadIntent, 0));

					PendingIntent autoPlayIntent = PendingIntent.getService(this, intentId, playIntent, 0);

					// If no PendingIntent is available the user sees a toast; returning true still
					// marks the item handled.
					if (autoPlayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// A bound cache service is called directly; otherwise the same request goes
					// out as a DOWNLOAD intent that starts the service.
					if (audioCacheService != null) {

						audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);

					} else {

						Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoPlayIntent);

						startService(intent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio68981");
				}
			}
			break;

		// Queues the file without auto-play; live streams and items that are not downloadable are
		// skipped.
		case 12: // Queue download

			if (playlist != null) {

				AudioItem selectedItem = playlist.getItem(contextItemID);

				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

					if (audioCacheService != null) {

						audioCacheService.queueDownload(selectedItem.uri);

					} else {

						Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		case 13: // Cancel download

			// Cancelling needs a bound cache service; without one nothing happens.
			if (playlist != null && audioCacheService != null) {

				AudioItem selectedItem = playlist.getItem(contextItemID);

				if (selectedItem != null) {

					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;

		// Groups 14 and 15 both play the row's track.
		case 14:
		case 15: // Play

			playTrack(contextItemID);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio68981");
			break;

		case 16: // Pause

			// Pause and stop only act when the row is the current track of a service playing this
			// same playlist; other rows are ignored.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemID)) {

				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPauseAction(), null,
						Radio68981.this, audioService.getClass());

				startService(intent);
			}
			break;

		case 17: // Stop

			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemID)) {

				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getStopAction(), null,
						Radio68981.this, audioService.getClass());

				startService(intent);
			}
			break;

		case 18: // Stop streaming

			// For the playing row the player is released and the cache progress reset; for other
			// rows only the progress is reset, and only when the cache service is bound.
			if (audioService != null && playlist != null) {

				boolean stopped = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemID)) {

					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.releasePlayer();

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(contextItemID), 0);
					}

					stopped = true;

				} else if (audioCacheService != null) {

					// Just tell the cache service to stop
					audioCacheService.setProgress(playlist.getUri(contextItemID), 0);

					stopped = true;
				}

				if (stopped) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletes the cached copy directly or, when the cache service is not bound, through a
		// DELETE intent.
		case 19: // Delete cached file

			if (playlist != null) {

				AudioItem selectedItem = playlist.getItem(contextItemID);

				if (selectedItem != null) {

					if (audioCacheService != null) {

						audioCacheService.deleteCached(selectedItem.uri);

					} else {

						Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					}
				}
			}
			break;

		// Groups not listed go to the base class; every listed group returns true.
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	// ================================================================================

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	// ============================================================
	// Build menu
	// ============================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The refresh item is kept only when the playlist is expandable, and a progress request
		// made before the menu existed is applied once the item is found.
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);

		// With the share action visible it is shown in the toolbar with its icon; otherwise it is
		// removed from the menu.
		if (shareActionVisible) {
			final MenuItem item = menu.findItem(R.id.share);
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

		if (needRefreshAction) {

			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				updateRefreshMenu();
			}

		} else {

			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		// The base-class overload receives the inflater and the menu.
		return super.onCreateOptionsMenu(mi, menu, true);
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Radio68981_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {

		// The parent screens are listed in an array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {

		return parentChecker.isReachable(this, "material");
	}

	// ============================================================
	// Activity lifecycle
	// ============================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Sets up the controls and list, restores saved state, reads the auto-play extra and then
		// obtains the playlist: from the manager when expandable, from resources otherwise, or by
		// waiting for a manager job already in progress.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio68981_activity_title);

		// The control bar is a ViewStub filled with the radio_controls layout; the stub is hidden
		// if inflation gives no view.
		final ViewStub indicatorViews = (ViewStub) findViewById(R.id.music_controls);

		if (indicatorViews != null) {

			indicatorViews.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			indicatorViews.setInflatedId(View.NO_ID);

			if (indicatorViews.inflate() == null) {
				indicatorViews.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only if not set yet, and all send clicks to onClick.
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

		// The list uses a vertical LinearLayoutManager; the adapter is attached later in
		// refreshPlaylistView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Set true if have a fixed size. Improves performance since
		// requestLayout need not be called when the content changes.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only on first creation; -1 marks it unresolved.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// Restore saved state

		boolean showTrackInfoInstance = false;

		// Restores the track info fields, title text and refresh flags saved in
		// onSaveInstanceState.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

			lastBadTrackInfoHtml = savedInstanceState.getString(LAST_BAD_HTML);

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

			// A saved item means info loading was in progress when the activity was destroyed.
			showTrackInfoInstance = trackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);

			// The saved title is shown at once, before the service connects.
			if (statusText != null) {

				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		final Intent intent = getIntent();

		if (intent != null) {

			// Missing extra gives -1, meaning no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Nothing auto-plays track 0 on this screen unless some later code sets it.
		playFirstOnConnect = false;

		// A running load or expand job is not restarted; its result arrives via
		// PlaylistManagerReceiver, registered in onStart.
		if (!Radio68981_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio68981_track_types,
					R.array.Radio68981_track_files);

			if (playlistExpandable) {

				// The load age is 86400000 ms, which is 24 hours, unless the track info dialog was
				// showing or loading, in which case 0 is passed.
				needRefreshAction = true;

				// Reload without age limit while track info is being shown
				loadPlaylist(!showingTrackInfo && !showTrackInfoInstance ? 86400000L : 0L);

			} else {

				// Build the playlist from the static resources
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Static path: a playlist built straight from the four resource arrays, not
				// repeating and using the stored shuffle mode; its id is the class name, the same
				// id expandPlaylist uses.
				builder.path = "Radio68981/radio_playlist_378077_396765_68981";
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Radio68981_track_files,
						R.array.Radio68981_track_titles,
						R.array.Radio68981_track_descriptions,
						R.array.Radio68981_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// getPlaylistMode reads the stored shuffle setting before playlist exists, so it
				// falls back to the service's mode or SEQUENTIAL.
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = this.getClass().getName();
				playlist = resourceBuilder.build();

				// Creates the adapter for the new playlist and restores the saved scroll position.
				refreshPlaylistView();
			}
		} else {

			// Get the playlist from the PlaylistManager
			if (savedInstanceState == null) {
				// On a fresh start both flags are computed here; after recreation the saved values
				// are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio68981_track_types,
						R.array.Radio68981_track_files);
			}

			// An expand in progress starts the refresh progress, or defers it until the menu is
			// built.
			if (Radio68981_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		// The banner goes into contentAdLayout; onDelayedAdLoad loads it again later.
		AdHelper.loadBanner(this, contentAdLayout);

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme derive the text colour from the theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int toolbarTextColor) {

		// -1 means no swatch colour; the control bar keeps its colour and only the text colour is
		// applied.
		if (color != -1) {

			// Keep a reference in the Activity
			toolbarColor = color;

			// Apply our color
			final LinearLayout rootView = (LinearLayout) findViewById(R.id.music_controls);

			if (rootView != null) {
				rootView.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(toolbarTextColor);
	}

	private void applyToolbarTheme(int toolbarTextColor) {

		// With -1 the text colour is derived from the toolbar theme's background; if the theme
		// attribute is missing the previous value stays.
		if (toolbarTextColor == -1) {

			// Automatic color contrasts with the toolbar theme's background
			final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {

				final int toolbarBackgroundColor = ThemeUtils.getThemeStyle(this, toolbarTheme);

				this.toolbarTextColor = ThemeUtils.getPrimaryColor(toolbarBackgroundColor);
			}

		} else {

			// Keep a reference in the Activity
			this.toolbarTextColor = toolbarTextColor;
		}

		// The accent defaults to the text colour and is only recomputed when a toolbar theme
		// exists; it must follow the text colour because it is derived from it.
		accentColor = this.toolbarTextColor;

		final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {

			final int toolbarBackgroundColor = ThemeUtils.getThemeStyle(this, toolbarTheme);

			accentColor = ThemeUtils.getAccentColor(toolbarBackgroundColor, this.toolbarTextColor);
		}

		// Set the toolbarTextColor as the color for the control drawables
		final ImageView playView = (ImageView) findViewById(R.id.play);

		// The play, pause and stop icons, title and time text are all tinted with the text colour
		// so they stay readable on the toolbar background.
		if (playView != null) {
			playView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);

		if (pauseView != null) {
			pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = ((TextView) findViewById(R.id.track_title));

		if (trackTitle != null) {
			trackTitle.setTextColor(this.toolbarTextColor);
		}

		final TextView currentTime = ((TextView) findViewById(R.id.time_current));

		if (currentTime != null) {
			currentTime.setTextColor(this.toolbarTextColor);
		}

		final ImageView stopView = (ImageView) findViewById(R.id.stop);

		if (stopView != null) {
			stopView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the banner again once the base class signals a delayed ad load.
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Returning from the system's write settings screen
		if (requestCode == 50) {

			// Code 50 is the request code used when the write-settings screen was opened. If the
			// grant is now present and a sound is pending, that request continues with the storage
			// check.
			if (canWriteSettings()) {

				// pendingRequestCode holds the sound kind (1 ringtone, 2 notification, 3 alarm)
				// and pendingPermissionTrack holds the track index. Both are -1 when nothing is
				// pending.
				if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
					setSoundWithPermission(pendingRequestCode, pendingPermissionTrack);
				}

			} else {

				// Without the grant the pending sound request is dropped.
				pendingRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		}

		// The base class is called for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean canWriteSettings() {

		// Before Android 6.0 writing system settings needs no runtime grant, so this is true
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			return Settings.System.canWrite(this);

		} else {

			return true;
		}
	}

	private void setSoundWithPermission(final int requestCode, final int index) {

		// Save the info in case we have to ask for the permission
		pendingRequestCode = requestCode;
		pendingPermissionTrack = index;

		// The pending values are stored first so the permission result and dialog callbacks can
		// continue or clear the request. Without storage permission the request goes to the
		// system, optionally after a rationale dialog.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// We don't have the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// When the system says a rationale should be shown, the user confirms first; OK
				// requests the permission and any other button or cancel clears the pending
				// request.
				final String rationale = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {

						switch (which) {

						case DialogInterface.BUTTON_POSITIVE:

							// onRequestPermissionsResult will set the sound if granted
							ActivityCompat.requestPermissions(Radio68981.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;

						default:

							// User not allowing permission - clear saved pending request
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

				showConfirmDialog(rationale, listener, cancelListener);

			} else {

				// The sound kind (1, 2 or 3) is the permission request code, so
				// onRequestPermissionsResult can tell which sound to set.
				ActivityCompat.requestPermissions(Radio68981.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}

		} else {

			// We have the permission - set the sound
			switch (requestCode) {

			// Kinds 1, 2 and 3 map to the ringtone, notification and alarm types; the pending
			// request is then cleared.
			case 1:
				setSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setSound(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			// Clear saved pending request (if there is one)
			pendingRequestCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, final int index) {

		// Save the info so it can be used after returning from the settings screen
		pendingRequestCode = requestCode;
		pendingPermissionTrack = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {

				switch (which) {

				case DialogInterface.BUTTON_POSITIVE:

					// Opens the system write-settings screen for this package; its result returns
					// to onActivityResult under code 50.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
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
			public final void onCancel(DialogInterface dialog) {

				pendingRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		};

		// Cancel and back both clear the pending request, so a later result does not set a sound.
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void showConfirmDialog(final String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		// The same listener serves both buttons and tells them apart by which, while the cancel
		// listener covers dismissal with back.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok_button, listener);
		builder.setNegativeButton(R.string.cancel_button, listener);
		builder.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from setSoundWithPermission and are sound kinds; other codes go to the
		// base class. The pending request is cleared whatever the code or outcome.
		switch (requestCode) {

		case 1:

			// An empty result array, as from an interrupted request, counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clear saved pending request (if there is one)
		pendingRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	private boolean hasTelephony() {

		// Defaults to true, so a missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE
		// gives false.
		boolean isPhone = true;

		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null) {

			// A device without a radio modem cannot use a ringtone
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {

				isPhone = false;
			}
		}

		return isPhone;
	}

	// Get the analytics event name
	private static String getAnalyticsEventName() {

		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private boolean isPlayingThisPlaylist() {

		// The test compares the two playlists with isSamePlaylist, not object identity, so a
		// reloaded copy of the same tracks still counts as this playlist.
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void expandPlaylist() {

		// Asks the manager to rebuild the playlist from the resource arrays, save it afterwards,
		// and report back with PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio68981_PlaylistManager.class);

		// The manager is seeded with a playlist carrying only path, modes and id, the same id as
		// the static playlist, so the expanded result is recognised as this screen's list.
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio68981/radio_playlist_378077_396765_68981";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Radio68981_PlaylistManager.setCurrentPlaylist(builder.build());

		// Resources the PlaylistManager expands the playlist from
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68981_track_files);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68981_track_titles);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68981_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68981_track_types);

		// SAVE_AFTER_EXPANDING lets the manager write the file itself, which is why the expanded
		// branch of the receiver does not save again.
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Starts the refresh progress, or defers it until the menu exists.
		updateRefreshMenu();
	}

	private void refreshPlaylistView() {

		// Does nothing before onCreate has found the list.
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter; later calls only swap its playlist so the adapter
		// object stays in place.
		if (recyclerView.getAdapter() == null) {

			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68981));

		} else {

			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {

			// The scroll position saved by savePlaybackState, 0 if none.
			final int listIndex = prefs.getInt(LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {

			// Auto-play only starts when the service is stopped, or paused on another playlist; if
			// it is paused on this playlist nothing restarts, though autoPlayTrack is still
			// cleared.
			if (autoPlayTrack >= 0) {

				boolean playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Example: the service paused on another playlist gives playThisPlaylist false, so
				// the requested track starts.
				if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {

					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;

			} else {

				// Without a pending play-first request the method ends here with the flag
				// untouched.
				if (!playFirstOnConnect) {
					return;
				}

				boolean playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {

					playTrack(0);
				}
			}

			playFirstOnConnect = false;
		}
	}

	private void playTrack(int index) {

		// Select this track so it becomes the current track
		if (playlist != null) {
			// The index is set before the lookup so the list and the service agree on the current
			// track.
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

		// The item comes from the adapter; with no adapter or service nothing is played.
		final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (audioItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Radio68981.this, audioService.getClass());

			intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view lets syncPlaybackUi copy the new now-playing text.
			trackTitleView = null;

			// If the service is not bound yet, the play intent also binds it and the UI sync is
			// left to onServiceConnected.
			if (!serviceBound) {

				// Bind service if necessary
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			syncPlaybackUi();
		}
	}

	private void updateRefreshMenu() {

		// Expanding the action view shows the progress; with no menu item yet the request is
		// stored for onCreateOptionsMenu.
		if (refreshMenuItem != null) {

			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			startProgressWhenReady = false;

		} else {

			// Start the progress once the refresh MenuItem is created
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {

		if (refreshMenuItem != null) {

			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Cleared even without a menu item so a deferred progress request is not applied later.
		startProgressWhenReady = false;
	}

	private boolean isCachedFileAvailable(final String fileName) {

		// True only with a bound cache service, a non-empty name and an existing file at the path
		// the service gives for it.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	// Brings the cache status of the playlist's items in line with the files and playback
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; the background work reads the playlist and both services
		 * through it.
		 */
		Radio68981 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			// Reconciles each track's cache entry with the files on storage and, when the audio
			// service is connected, with what is playing; the result tells onPostExecute whether
			// rows need redrawing.
			boolean hasChanged = false;

			final Playlist playlist = activity.playlist;
			AudioService currentService = activity.audioService;
			if (playlist != null && activity.audioCacheService != null) {

				// Files count as reachable only while external storage is mounted, read-write or
				// read-only.
				final String storageState = Environment.getExternalStorageState();
				final boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				// Queued downloads are only requeued when NetworkState.isDownloadAllowed returns
				// true.
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (currentService != null) {

					final boolean thisPlaylist = playlist.isSamePlaylist(currentService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item.
					final AudioItem currentItem = thisPlaylist ? currentService.getCurrentItem() : AudioItem.empty();
					final int size = playlist.size();

					// The loop checks isCancelled on each pass, so onStop's cancel ends it between
					// tracks.
					for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++) {

						final AudioItem item = playlist.getItem(trackIndex);

						if (item != null) {

							final String path = item.uri;
							final boolean isCurrent = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(path)) {

								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

								// An entry marked cached whose file is gone is unmarked; a
								// DOWNLOADED entry not yet marked is marked cached if its file
								// exists, or reset to NONE if not.
								if (cacheItem.cached) {

									// If the cache item says it's present, make sure it really is
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {

										activity.audioCacheService.setItemCached(path, false);
										hasChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {

										activity.audioCacheService.setItemCached(path, true);

									} else {

										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}

									hasChanged = true;
								}

								// A status of PLAYING or STREAMING on any track other than the
								// service's current one is set to STOPPED.
								final CacheItem.CacheState status = cacheItem.state;

								// Requeueing applies only to downloadable items that are not live
								// streams.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {

									// Restart queued downloads
									if (item.isDownloadable() && !item.type.isLiveStream()) {

										activity.audioCacheService.queueDownload(item.uri);
									}

								} else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) && (!thisPlaylist || !isCurrent)) {

									// Only the current track can be playing
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									hasChanged = true;
								}
							}

							// Make the current track's status match the player
							if (thisPlaylist && isCurrent) {

								CacheItem.CacheState playState;

								// The current track's status follows the player: STREAMING or
								// PLAYING while playing, PAUSED when paused; a player doing
								// neither leaves the entry as it is.
								if (currentService.isPlaying()) {

									if (currentService.isStreaming()) {

										playState = CacheItem.CacheState.STREAMING;

									} else {

										playState = CacheItem.CacheState.PLAYING;
									}

								} else {

									if (!currentService.isPaused()) {
										continue;
									}

									playState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setItemStatus(path, playState);
								hasChanged = true;
							}
						}
					}

				} else {

					// Without the audio service only the cached flag and DOWNLOADED state are
					// checked against storage.
					final int size = playlist.size();

					for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++) {

						final AudioItem item = playlist.getItem(trackIndex);

						if (item != null) {

							final String path = item.uri;

							if (activity.audioCacheService.hasItem(path)) {

								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

								if (cacheItem.cached) {

									// Example: a cached entry whose file still exists skips the
									// update and leaves hasChanged as it was.
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}

									activity.audioCacheService.setItemCached(path, false);

								} else {

									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {

										activity.audioCacheService.setItemCached(path, true);

									} else {

										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
								}

								// Every entry that reaches this line was changed above, since
								// unchanged ones left through continue.
								hasChanged = true;
							}
						}
					}
				}

			} else if (activity.playlist != null) {

				AudioCacheService service = activity.audioCacheService;
			}

			// The Boolean is read by onPostExecute.
			return new Boolean(hasChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {

			final Boolean hasChanged = (Boolean) result;

			// Rows are redrawn only when the task was not cancelled and at least one entry
			// changed.
			if (!isCancelled() && hasChanged && activity.recyclerView != null) {

				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public final void onTrackClick(final int position) {

		// Ignore clicks that don't land on a row
		if (position < 0) {
			return;
		}

		// The row's position is used directly as the playlist index.
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio68981");
	}

	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int index) {

		// Group ids here match the cases in onContextItemSelected, and each entry's item id is the
		// track index.
		if (playlist != null && playlist.isValidIndex(index)) {

			final AudioItem item = playlist.getItem(index);

			if (item != null) {

				menu.setHeaderTitle(item.title);

				// The info entry is only offered when the playlist returns an item for the index.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);

			} else {

				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires telephony, because setSound refuses a ringtone on a
			// device without it.
			if (ringtoneMenuEnabled && hasTelephony()) {

				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {

				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {

				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {

				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {

		// Have taken action here, so forget the task and item
		trackInfoTask2 = null;
		trackInfoItem = null;

		// The task and item are cleared first so a cancel or save now sees nothing pending; the
		// dialog work is posted to the handler, created with the activity, so it runs on that
		// thread.
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {

					// Remove the loading dialog if present
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					final String shoutcastInfo;

					// The shared empty stream info object is compared by identity and treated like
					// null.
					if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {

						final String lineBreak = System.getProperty("line.separator");

						// Example: item title "Station" with song title "Tune" gives "Station",
						// two line breaks, then "Tune"; an empty song title leaves just "Station".
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + metadata.getSongTitle() : item.title;

						final StringBuilder metadataInfo = new StringBuilder();

						// A non-zero status counts as online; each line of listener counts and
						// bitrate comes from a string resource.
						metadataInfo.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						metadataInfo.append(lineBreak);
						metadataInfo.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						metadataInfo.append(lineBreak);
						metadataInfo.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						metadataInfo.append(lineBreak);
						metadataInfo.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						metadataInfo.append(lineBreak);
						metadataInfo.append(getString(R.string.metadata_bitrate, metadata.bitrate));

						shoutcastInfo = metadataInfo.toString();

					} else {

						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}

					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog opens at the top of the description.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					// Labelled by whether the stream's URI differs from the last one that failed.
					Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	// A stream's 7.html is worth loading unless it is the one that last failed
	private boolean isNewTrackInfoHtml(final String url) {

		// A null URI counts as not new, so no fetch is attempted.
		return url != null && !url.equals(lastBadTrackInfoHtml);
	}

	// ====================================================================================

	private String describeItem(final AudioItem iTrack) {

		// Builds "title (artist, album, year)" with only the parts present, appends a remote URI,
		// and wraps the result in the listening_to string. Example: title "T", artist "A", year
		// "Y", no album gives "T (A, Y)". An item without a title is described by its URI; with
		// neither, the result is an empty string.
		String prefix = "";

		if (iTrack != null) {

			if (iTrack.title != null && iTrack.title.length() > 0) {

				String content = iTrack.title;

				boolean hasArtist = iTrack.artist != null && iTrack.artist.length() > 0;
				boolean hasAlbum = iTrack.album != null && iTrack.album.length() > 0;
				boolean hasYear = iTrack.year != null && iTrack.year.length() > 0;

				// The bracket is added only when at least one detail is present.
				if (hasArtist || hasAlbum || hasYear) {

					// Append the available details in brackets, comma separated
					content += " (";

					if (hasArtist) {

						content += iTrack.artist;

						if (hasAlbum) {
							content += ", " + iTrack.album;
						}

						if (hasYear) {
							content += ", " + iTrack.year;
						}

					} else if (hasAlbum) {

						content += iTrack.album;

						if (hasYear) {
							content += ", " + iTrack.year;
						}

					} else {

						content += iTrack.year;
					}

					content += ")";
				}

				// Only remote items append their URI, after a space.
				if (iTrack.isRemote()) {

					if (content.length() > 0) {

						content += " ";
					}

					content += iTrack.uri;
				}

				prefix += content;

			} else if (iTrack.uri != null && iTrack.uri.length() > 0) {

				// Without a title, describe the item by its address
				prefix = iTrack.uri;
			}
		}

		// With neither a title nor a URI, an empty string is returned.
		return prefix.length() > 0 ? getString(R.string.listening_to, prefix) : "";
	}

	// =====================================================================

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {

		// The mode goes to the service, the local playlist and the stored preferences, so it
		// survives a restart.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences shared = getPrefs();

		if (shared != null) {

			final SharedPreferences.Editor editor = shared.edit();

			if (editor != null) {

				editor.putString(REPEAT_MODE, repeatMode.name());

				// commit writes synchronously, so the value is stored before the toast shows.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {

		// Update our playlist, the service's playlist, and the saved setting
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		// The service's playlist may be the same object as the local one; setting it twice does no
		// harm.
		Playlist iPlaylist;

		if (audioService != null) {
			iPlaylist = audioService.getPlaylist();
		} else {
			iPlaylist = null;
		}

		if (iPlaylist != null) {

			iPlaylist.shuffleMode = shuffleMode;
		}

		final SharedPreferences shared = getPrefs();

		if (shared != null) {

			final SharedPreferences.Editor editor = shared.edit();

			if (editor != null) {

				editor.putString(SHUFFLE_MODE, shuffleMode.name());

				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {

		// A stored name wins. Without one the local playlist's mode is used, then the service's,
		// then SEQUENTIAL. An unknown stored name makes valueOf throw.
		final String storedMode = getPrefs().getString(SHUFFLE_MODE, null);
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		// Example: nothing stored and playlist null, as during onCreate, with the service not yet
		// connected gives SEQUENTIAL.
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

	private SharedPreferences getPrefs() {

		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	// ============================================================
	// Dialogs
	// ============================================================

	@Override
	protected Dialog onCreateDialog(final int id) {

		// Called once per id until removeDialog drops the dialog; the info dialog keeps its
		// inflated view in trackInfoView for onPrepareDialog.
		Dialog dialog;

		switch (id) {

		case DIALOG_TRACK_INFO:

			final LayoutInflater inflater = LayoutInflater.from(this);

			// Inflated without a parent because the dialog owns the view.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dlg, int which) {
							// Both closing paths clear the flag, so the dialog is not restored
							// after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dlg) {

							showingTrackInfo = false;
						}
					});

			dialog = builder.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:

			// An indeterminate spinner shown while the info loader runs.
			final ProgressDialog pDialog = new ProgressDialog(this);

			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);

			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {

					// Stop loading the track info
					if (trackInfoTask2 != null) {
						// Cancel stops the loader, forgets the item and removes the dialog so it
						// is rebuilt next time; with no loader running, cancel does nothing more.
						trackInfoTask2.cancel(true);
						trackInfoTask2 = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});

			dialog = pDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {

		// Runs on every show of a dialog, so the info fields are written fresh each time.
		super.onPrepareDialog(id, dialog);

		switch (id) {

		case DIALOG_TRACK_INFO:
			// Load the track info into the dialog.

			if (showingTrackInfo && trackInfoView != null) {

				// A null or empty title shows the track_has_no_title text instead.
				final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : Radio68981.this.getString(R.string.track_has_no_title));
				}

				// The same Dialog can be reused, so hide or show each element
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Artist, album, year, stream info and description each show their heading,
				// divider and text only when non-empty, and hide all three otherwise, because the
				// same dialog is reused for other tracks.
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

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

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

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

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

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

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

						// Restore the scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the content
							// height is known.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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

			break;

		case DIALOG_GETTING_TRACK_INFO:

			// Starting the loader here means a dialog restored after recreation starts loading
			// again; live streams, assets and remote files each take their own path.
			final AudioItem item = trackInfoItem;

			if (item != null) {

				// Start the task that loads the track info

				if (item.type.isLiveStream()) {

					// A stream whose info failed last time is not fetched again and shows the
					// dialog with the empty stream info.
					if (isNewTrackInfoHtml(item.uri)) {

						trackInfoItem = item;

						final StreamInfoTask.LoadListener loader = new StreamInfoTask.LoadListener() {
							@Override
							public void onLoaded(TrackMetadata2 metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String url, int code) {
								// Only HTTP and bad-HTML errors record the URI; other error codes
								// leave it unchanged.
								if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
									lastBadTrackInfoHtml = url;
								}
							}
						};

						// The task is stored so the progress dialog's cancel can stop it.
						final StreamInfoTask sTask = new StreamInfoTask(loader);
						trackInfoTask2 = sTask;

						sTask.execute(new String[] { item.uri });

					} else {

						showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
					}

				} else {

					// Files that are not live streams read their tags through MetadataCallback; a
					// null metadata gives empty artist, album and year.
					trackInfoItem = item;

					final MetadataCallback loader = new MetadataCallback() {
						@Override
						public void onMetadata(TrackMetadata metadata) {
							// The callback clears the loader and item and removes the progress
							// dialog before showing the info dialog.
							trackInfoTask2 = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = item.title;
							trackInfoArtist = metadata != null ? metadata.artist : "";
							trackInfoAlbum = metadata != null ? metadata.album : "";
							trackInfoYear = metadata != null ? metadata.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
						}
					};

					if (item.isAsset()) {

						final MetadataLoadTask mTask = new MetadataLoadTask(loader);
						trackInfoTask2 = mTask;

						try {
							// Assets may be inside the playlist's folder
							String assetPath = item.uri;

							// Example: playlist folder "f" and uri "a.mp3" give the asset path
							// "f/a.mp3"; an empty or null folder leaves the uri as it is.
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								assetPath = playlist.folder + "/" + assetPath;
							}

							mTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });

						} catch (IOException e) {
							// If the asset cannot be opened, the info is shown from the item
							// alone, with no metadata.
							e.printStackTrace();
							trackInfoTask2 = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}

					} else {

						// Any item that is neither an asset nor a live stream is read remotely
						// from its URI.
						final RemoteInfoTask rTask = new RemoteInfoTask(loader);
						trackInfoTask2 = rTask;
						rTask.execute(new String[] { item.uri });
					}
				}

			} else {

				// With no item there is nothing to load, so the spinner is removed on the next
				// pass rather than during this show call.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	protected void onRestart() {

		super.onRestart();

		// Only the manager-backed playlist is refreshed on restart: an EXPANDED status expands
		// again and SAVED loads with the 24-hour age limit.
		if (playlistExpandable) {

			AdHelper.reset();

			PlaylistStatus status = Radio68981_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {

				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// The flag is set while the activity is recreated for a configuration change and cleared
		// in onPause.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		// A pending item is saved so onCreate sees the loading dialog was active.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}

		savedInstanceState.putString(LAST_BAD_HTML, lastBadTrackInfoHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {

		super.onStart();

		// The player type is re-read on each start, so a changed preference applies when the
		// screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only once per start; the flag set before binding stops repeated onStart calls from
		// binding again before the connection arrives.
		if (!serviceBound && !serviceBindRequested) {

			serviceBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, Radio68981.this,
					AudioService.class);

			intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			// The result of bindService is stored so a failed bind is retried on the next start.
			cacheBound = bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for state changes of the audio service
		if (audioServiceReceiver == null) {

			// Only the five service broadcasts listed here reach AudioServiceReceiver, which
			// ignores them unless this playlist is playing.
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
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

		// Listen for results from the ringtone service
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

		// Listen for results from the PlaylistManager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls in line with a service that may already have been connected before
		// this start.
		syncPlaybackUi();
	}

	private void syncPlaybackUi() {

		// Does nothing unless the service is playing this playlist.
		if (audioService != null && isPlayingThisPlaylist()) {

			if (audioService.hasTrack()) {

				// The title is copied from the service only when no title view is cached, which is
				// true after playTrack or onStop.
				if (trackTitleView == null) {

					setTrackTitle(audioService.getNowPlayingText());
				}

				final int timePosition = audioService.getPosition();

				// A -1 position shows "0:00".
				setCurrentTimeText(timePosition != -1 ? TimeFormatter.format(timePosition) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {

					// Removing before posting keeps at most one progress loop running, even when
					// this is called several times.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}

			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// Pause shows only while this playlist is playing; play shows otherwise, so exactly one of
		// the two is visible when both exist.
		final boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Radio68981_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache task is cancelled before the services are unbound because it reads them
		// through the activity.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The bind flags are cleared so the next onStart binds afresh.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(audioCacheConnection);
			cacheBound = false;
		}

		// Stop listening for updates from the audio service
		if (audioServiceReceiver != null) {

			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop listening for updates from the ringtone service
		if (setRingtoneReceiver != null) {

			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Stop listening for updates from the PlaylistManager service
		if (playlistReceiver != null) {

			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// onStart and onServiceConnected start the progress updates again.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Collapses the refresh progress and clears any deferred request.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {

		// The info loader is cancelled so its callback does not touch this destroyed activity.
		if (trackInfoTask2 != null) {
			trackInfoTask2.cancel(true);
			trackInfoTask2 = null;
		}

		trackInfoItem = null;

		// The service reference is dropped; the connection was already unbound in onStop.
		audioService = null;

		// The blink runs while playing, so it is stopped here.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	// ================================================================================

	private void savePlaybackState() {

		// Saves the first fully visible row, or 0 when none is, with the playlist's playback state
		// and current index.
		if (layoutManager != null) {

			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				final SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {

					ed.putInt(LIST_INDEX, index);

					if (playlist != null) {

						ed.putString(PLAYER_STATE, playlist.playbackState.name());
						ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					// commit writes synchronously, before the activity goes further into the
					// background.
					ed.commit();
				}
			}
		}
	}

	// ================================================================================

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (!"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// ================================================================================

	// Hands a new playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(final Playlist newPlaylist) {

		// Hands newPlaylist to the service, moving its current index to the track the service is
		// actually on. Callers set the playlist field to newPlaylist first, so the matches test
		// compares the service's list with the new one.
		if (audioService != null && newPlaylist != null) {

			final Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {

				Playlist.prepare();

				// If the service's list does not match and is not the same playlist either, the
				// service keeps its own list and nothing is changed.
				if (!serviceList.matches(playlist)) {

					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is reused only if its item is the one the service
					// reports as current.
					int index = serviceList.getCurrentIndex();

					// Otherwise the current item is searched in the new list, first as an item and
					// then by URI; -1 results when it is absent or the service has no current
					// item.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {

						final AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An invalid index, such as -1, leaves the new list's current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state so the controls and rows
				// match it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// The service gets the new list, or it gets it straight away when it held no list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Respond to broadcasts about the audio playlist changing (or not being loaded).
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Loaded and expanded playlists are installed with the default repeat mode and the
			// stored shuffle mode; a missing file starts an expand, and an expand error stops the
			// refresh progress.
			final String action = intent.getAction();
			boolean replaceServiceList = false;

			if ("com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// The decision is made before the playlist field is replaced, so it compares the
				// service's list with the old local one.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					replaceServiceList = true;
				}

				// The stored shuffle mode is read before playlist changes, so it reflects the
				// user's setting.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio68981_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist hands the list to the service when it matches;
					// replaceServiceList then covers a service whose list matched the old local
					// one.
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// Save right now
					savePlaylist();

					// A true flag also means audioService was non-null when the flag was set.
					if (replaceServiceList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					hasTrackNumberView();
					hasCurrentTimeView();
					// The controls are refreshed because the service may now be playing this new
					// list.
					syncPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}

					isCachingEnabled();
				}

			} else if ("com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No stored playlist yet, so one is built from the resources.
				expandPlaylist();

			} else if ("com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					replaceServiceList = true;
				}

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio68981_PlaylistManager.getCurrentPlaylist();

				// Same install steps as after loading, without saving, because expandPlaylist
				// asked the manager to save after expanding.
				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (replaceServiceList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCachingEnabled();
				}

				// The progress stops even when no playlist came back.
				stopRefreshAnimation();

			} else if (!"com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The status is an enum name; valueOf throws on an unknown one. Only an expand
				// error has an effect, stopping the progress and keeping the current playlist.
				final String playlistStatus = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");

				if (playlistStatus != null) {

					// Load and save errors leave the screen as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

					switch (status) {

					case ERROR_LOADING:
					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:

						// Stick with the playlist we have, just turn off the progress
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	private void loadPlaylist(final long maxAgeMillis) {

		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.action.LOAD", null,
				this, Radio68981_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// maxAgeMillis is the age limit for the stored file: 86400000 ms, that is 24 hours, on
		// normal starts, or 0 while track info is showing.
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void savePlaylist() {

		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68981.PlaylistManager.action.SAVE", null,
				this, Radio68981_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// The playlist is handed over statically before the service starts, so the service saves
		// the current list.
		Radio68981_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Saving on every pause keeps the scroll position for refreshPlaylistView the next time
		// the list is built.
		savePlaybackState();
		retainingInstance = false;
	}

	// ================================================================================

	private String getSoundTypeName(final int type) {

		// Maps the three RingtoneManager types to their display names for toasts.
		int resId;

		switch (type) {

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		default:
			// Any other type throws IllegalArgumentException; the callers in this class only pass
			// the three types above.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private void setSound(final int index, final int type) {

		// Setting a sound needs external storage
		final String state = Environment.getExternalStorageState();

		// Checks in order: storage mounted, playlist present, valid index, not a live stream, and
		// telephony for ringtones; each failure shows its own toast.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

		} else {

			if (playlist != null) {

				AudioItem setItem = null;

				// An invalid index leaves setItem null and shows the could-not-get-item toast.
				if (playlist.isValidIndex(index)) {
					setItem = playlist.getItem(index);
				}

				if (setItem != null) {

					// A live stream has no file to install, so it is refused.
					if (setItem.type.isLiveStream()) {

						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

					} else {

						// A ringtone can only be set on a device with telephony
						final boolean hasTelephony = hasTelephony();

						// Notification and alarm sounds are still allowed without telephony.
						if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {

							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

						} else {

							// The item, playlist folder and sound type go to SetRingtoneService,
							// which does the installing.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", setItem);
							intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}

				} else {

					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}
}
