/*
 * Shows a list of radio tracks in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps a cache state for each track. onStart binds both services
 * and registers three local broadcast receivers, and onStop undoes all of it, so service callbacks
 * and broadcasts only reach the screen between those two calls. The playlist is either built at
 * once from resource arrays or, when expandable, loaded or expanded by Radio68987_PlaylistManager,
 * which hands its result back through a static shared playlist plus a PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast. Broadcasts from the audio service update the title, elapsed time,
 * seek bar and play/pause buttons only while the service plays this screen's playlist. Context
 * menu items set ringtones after settings and storage permission steps, share text, manage
 * downloads and open a track-info dialog that background metadata tasks fill.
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
 * The activity listens for its own control buttons and for the adapter's track clicks and context
 * menus, so updatePlaylistView passes this activity to the adapter as all three listeners.
 */
public class Radio68987 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
	private static boolean defaultFlag = true;
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * One checker is shared by every instance; the static block below creates it, and
	 * isParentReachable asks it about the fixed key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker;
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected void setContentView() { this.setContentView(R.layout.audio_main); }
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio68987_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}


	static {
		parentChecker = new MivorioActivity.ParentChecker();
	}
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it once, and both
	 * share paths use it when no track text is available.
	 */
	int appNameResId = -1;
	private int toolbarColor;
	private String statusText; // saved and restored, used to compare current text with no track string.
	private LocalBroadcastManager broadcastManager;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	private boolean playlistExpandable;
	private boolean retainingInstance; // set while the activity is retaining its instance across a configuration change
	private boolean startProgressWhenReady; // set when the refresh animation is requested before the menu item exists
	private boolean needRefreshAction; // true if we have an, or will have an, options menu with a refresh button
	private MenuItem refreshItem;
	private boolean pendingAutoPlay; // plays the first track once the service and the playlist are ready

	/**
	 * Every broadcast is dropped unless isPlaylistPlaying holds, so a service playing some other
	 * screen's playlist cannot change this screen's title, time or buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
				// PlaybackState is an enum, so valueOf throws IllegalArgumentException for a name
				// with no matching constant and NullPointerException when the STATE extra is
				// missing.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch(playbackState) {
					case Playing:
						// A paused track may have left the time label INVISIBLE mid-blink, so
						// playing stops the blinker and forces the label visible after refreshing
						// time and buttons.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkRunner != null) {
							if (timeView != null) {
								blinkRunner.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunner != null) {
							// While paused the blinker keeps toggling the time label's visibility,
							// which makes the paused position flash.
							blinkRunner.start();
						}
						break;
					case Preparing:
						// A track that is being prepared starts from zero, so the title comes from
						// the service and the seek bar and time are reset to 0:00 before any
						// position arrives.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkRunner != null) {
							if (timeView != null) {
								blinkRunner.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						// onStop clears seekBar, so the stopped case looks it up again before
						// resetting the progress.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkRunner != null) {
							if (timeView != null) {
								blinkRunner.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						// The title is cleared only when it shows something other than the
						// no_track text, so that placeholder stays on screen after a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows show per-track play state, so any state change redraws the whole list;
				// recyclerView is set in onCreate, before onStart registers this receiver.
				RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
				if (adapterBase != null) {
					adapterBase.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when missing, and the same value drives
					// both the seek bar and the formatted label.
					int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
				// A missing or empty title turns into the no_track text; a real title is blanked
				// while the service is stopped and the screen already shows some other text, which
				// matches the Stopped case above.
				if (title != null && title.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
				// Errors reuse the title line; a broadcast without a message leaves the current
				// title in place.
				String msg = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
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
	 * Receives the answers to the LOAD, EXPAND and SAVE requests that loadPlaylist,
	 * refreshPlaylist and savePlaylist send to Radio68987_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app378077.Radio68987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced: it is true when the
				// service has no playlist or plays the old one, and only then is the new list
				// handed to the service below.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Every loaded list gets repeat OFF, while shuffle comes from the saved preference
				// through getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager hands the list over through a static field; a null value means there
				// is nothing to apply, and the UI is left as it was.
				Playlist theList = Radio68987_PlaylistManager.getSharedPlaylist();
				if (theList != null) {
					playlist = theList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyServiceState runs before updatePlaylistView so the adapter already sees
					// the index the service is playing.
					applyServiceState(playlist);
					updatePlaylistView();
					// The loaded list is written back through the manager's SAVE action right
					// away, using the same shared-playlist handoff.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkRunner != null) {
								blinkRunner.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev396765.app378077.Radio68987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the list is rebuilt by expanding the
				// resource arrays, which also starts the refresh spinner.
				refreshPlaylist();
			} else if ("com.mivorio.dev396765.app378077.Radio68987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED but without a save here, because refreshPlaylist
				// already asked the manager to save after expanding.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist theList = Radio68987_PlaylistManager.getSharedPlaylist();
				if (theList != null) {
					playlist = theList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyServiceState(playlist);
					updatePlaylistView();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not the manager returned a list.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev396765.app378077.Radio68987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev396765.app378077.Radio68987.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
				if (s != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; of
					// the error kinds, only ERROR_EXPANDING changes the UI, by stopping the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch(status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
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
	private AudioCacheService cacheService;
	/**
	 * Set from bindService's return value in onStart and again when the connection arrives, so a
	 * failed bind leaves it false and onStart tries again next time.
	 */
	private boolean cacheBound;
	private int themeColor;
	private int themeAccentColor;
	/**
	 * These two flags stop onStart from binding twice; onStop unbinds when either is set, because
	 * a requested bind may not have connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Saved and restored with the instance state so the track-info dialog's content survives a
	 * rotation; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	AudioItem trackInfoItem;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled = true;
	private boolean showShareAction;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * -1 in these two fields means no ringtone request is pending; they carry the menu group and
	 * track index across the system settings screen and the permission dialog to onActivityResult
	 * and onRequestPermissionsResult.
	 */
	private int pendingRequestType;
	private int pendingTrackIndex;
	private TextView timeView;
	private View trackInfoView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private BlinkTimer blinkRunner;
	private boolean titleBlinkOn;
	private TrackInfoTask loaderTask;
	private CacheSyncTask cacheSyncTask;
	private AudioService audioService;
	/**
	 * Created in the constructor, so it posts to the thread that builds the activity; background
	 * metadata callbacks use it to add or remove dialogs.
	 */
	private final Handler handler;
	/**
	 * volatile so a URL written by a task callback is visible to the UI thread that reads it in
	 * isNewTrackInfoHtml, should that callback run on another thread.
	 */
	private volatile String lastBadHtml;
	private TrackInfoTask2 trackInfoTask;
	/**
	 * These fields hold the content of the track-info dialog; onPrepareDialog reads them and
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Request code for the write-settings screen; it differs from the permission request codes 1
	 * to 3 used by setRingtoneWithPermission, so the two result paths cannot be confused.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Refreshed from PodcastPreferences in onStart; the intents and service field set in this
	 * class use the literal player type 3 instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast;
	private int displayRotation;
	/**
	 * -1 means no track to start; onCreate reads it from the launching intent, and whichever of
	 * onServiceConnected or updatePlaylistView first has both a service and a playlist plays it
	 * and resets it to -1.
	 */
	private int autoPlayTrack;
	
	/**
	 * Polls the service once a second and reposts itself only while the service reports playing,
	 * so polling ends by itself after a pause or stop. A position of -1 means none is known and
	 * shows as 0:00.
	 */
	private final Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						// ProgressBar clamps progress to its range, so the -1 here leaves the bar
						// at zero.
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
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;

	/**
	 * Members whose closures need this instance are created here, before onCreate runs.
	 */
	public Radio68987() {
		// Starting colors only; applyToolbarTheme replaces them whenever the toolbar theme
		// attribute resolves.
		themeColor = 0xDFFFFFFF;
		themeAccentColor = 0xDFFFFFFF;
		showShareAction = true;
		// Each tick flips titleBlinkOn and shows or hides the time label, so successive ticks
		// alternate visible and invisible; the tick rate is set inside BlinkTimer.
		blinkRunner = new BlinkTimer(new Runnable() {

			@Override
			public void run() {
				if (timeView != null) {
					if (titleBlinkOn) {
						timeView.setVisibility(View.VISIBLE);
					} else {
						timeView.setVisibility( View.INVISIBLE );
					}
					titleBlinkOn = !titleBlinkOn;
				}

			}

		});
		handler = new Handler();
		// -1 in the pending request fields and the rotation means unset.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
		displayRotation = -1;
		autoPlayTrack = -1;
		playerConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name,
					IBinder service) {
				// The binder exposes the service through serviceRef; later steps test audioService
				// for null rather than assuming this lookup succeeded.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				updatePlaybackUi();
				if (audioService != null && isPlaylistPlaying()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) { 
						if (blinkRunner != null) {
							blinkRunner.start();
						}
					}
				}
				// If the service has no tracks it takes this screen's list. If it already holds
				// the same playlist, the screen adopts the service's instance so both share one
				// current index and state, and the adapter is pointed at it. A different playlist
				// in the service is left alone.
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// An explicit track from the launching intent wins over the pending start at
					// track 0, and both flags are cleared so the start happens only once.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						pendingAutoPlay = false;
					} else if (pendingAutoPlay) {
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
		};
		// On connect the cache service is given its current file and asked to load this screen's
		// cache file, then CacheSyncTask checks the cache entries against the files on disk.
		cacheConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.requestLoad("Radio68987_cache.dat");
				cacheSyncTask = new CacheSyncTask();
				// The task reads the activity through this field in doInBackground, so it must be
				// set before execute.
				cacheSyncTask.radio = Radio68987.this;
				cacheSyncTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				// Dropping loaderTask on disconnect keeps no reference to work tied to the lost
				// service.
				loaderTask = null;
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio68987_activity_title);
		// The controls stub is inflated with the radio_controls layout; NO_ID as the inflated id
		// lets the inflated root keep the id it has in that layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up after inflation, because their ids only exist once
		// radio_controls is in the view tree.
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
		// recyclerView is not null-checked here, and the other methods use it directly, so the
		// audio_main layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean restoringTrackInfo;
		// A bundle means the activity is being recreated: the track-info dialog state, title text,
		// refresh flags and expandability are taken back from it.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The "LastBad7Html" key has to match the one onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info fetch that was still pending also counts as restoring, so the playlist
			// load below does not wait for the one-day age limit.
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 is the default when the intent carries no AutoPlayTrack extra, which means no
			// track starts on its own.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// When the manager is already loading or expanding, as after a rotation, no new request is
		// sent; the result arrives later through PlaylistManagerReceiver.
		if (!Radio68987_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio68987_track_types, R.array.Radio68987_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// reload the saved playlist at once when restoring track info, else only when older than a day
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A list that is not expandable is built synchronously from the four resource
				// arrays, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = PLAYLIST_ID;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio68987_track_files,
						R.array.Radio68987_track_titles, R.array.Radio68987_track_descriptions,
						R.array.Radio68987_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistView();
			}
		} else {
			// Without a bundle the flags were not restored, so expandability is computed again
			// while the earlier request is still running.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68987_track_types,
						R.array.Radio68987_track_files);
			}
			// Only expansion shows the spinner; a plain load in progress does not.
			if (Radio68987_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The display rotation is recorded at creation, when a default display is available.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyToolbarTheme to take its colors from the toolbar theme attribute rather
		// than from a palette swatch.
		applyToolbarTheme(-1);
	}

	/**
	 * Builds a share line from a track. For title "T", artist "A", album "B" and year "Y" the core
	 * is "T (A, B, Y)"; with only album and year it is "T (B, Y)", and with none of the three it
	 * is plain "T". Remote tracks add a space and their uri. A track without a title falls back to
	 * its uri alone. The core is wrapped in the listening_to string, and an empty core gives "".
	 */
	private String buildNowPlayingText(AudioItem track) {
		String title = "";
		if (track != null) {
			String trackTitle = track.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean isArtist = artist != null && artist.length() > 0;
				boolean isAlbum = album != null && album.length() > 0;
				boolean isYear = year != null && year.length() > 0;
				if (isArtist || isAlbum || isYear) {
					trackTitle += " (";
					if (isArtist) {
						trackTitle += artist;
						if (isAlbum) {
							trackTitle += ", " + album;
						}
						if (isYear) {
							trackTitle += ", " + year;
						}
					} else if (isAlbum) {
						trackTitle += album;
						if (isYear) {
							trackTitle += ", " + year;
						}
					} else if (isYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				title = trackTitle;
				if (track.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += track.uri;
				}
			} else {
				String urlTitle = track.uri;
				if (urlTitle != null && urlTitle.length() > 0) {
					title = track.uri;
				}
			}
		}
		// Callers test for "" and then put the app name in the listening_to string instead.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * The play button hands this screen's playlist to the service before sending the play action,
	 * so playing always switches the service to this list. Pause and stop only send actions, and
	 * each button does nothing until the service is bound.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent it = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The track index sent is the playlist's current index, or 0 when there is no
					// playlist.
					it.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					it.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
					startService(it);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio68987");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent it = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(it);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(it);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it plays this list; otherwise
				// they just move the local playlist cursor and redraw the rows, without starting
				// playback.
				if (isPlaylistPlaying()) {
					Intent it = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(it);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent it = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(it);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; no
				// playlist or a null mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode) {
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
	/**
	 * statusText is stored even when the view cannot be found, so saved state and the no_track
	 * comparisons still see the latest title. The view is looked up lazily because onStop and
	 * playTrack clear it.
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
	 * The track index is stored as each item's id and the action as its group, which is how
	 * onContextItemSelected decodes a choice. With no playlist or an invalid index the menu stays
	 * empty.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		AudioItem track = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				track = playlist.getItem(trackIndex);
				if (track != null) {
					menu.setHeaderTitle(track.title);
					menu.add(MENU_GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
			} else {
				return;
			}
		} else {
			return;
		}
		// Ringtone is offered only on devices with telephony, and each other action only when its
		// flag is set.
		if (ringtoneEnabled && this.isPhoneCapable()) {
			menu.add(MENU_GROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	/**
	 * Negative positions, such as -1, are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio68987");
	}
	/**
	 * Moves the playlist cursor first, then takes the track from the adapter. Nothing starts
	 * unless both the track and the service exist.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent it = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			it.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
			startService(it);
			// updatePlaybackUi sets the title only while trackTitleView is null, so clearing it
			// here makes the next refresh show the new track's title from the service.
			trackTitleView = null;
			// When not yet bound, the same play intent is used for binding; updatePlaybackUi then
			// runs from onServiceConnected.
			if (!serviceBound) {
			    serviceBindRequested = true;
			    bindService(it, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
			    updatePlaybackUi();
			}
		}
	}
	/**
	 * Called by the stream-info listener; the task references are cleared at once, and the dialog
	 * work is posted to the handler. Metadata that is the empty-info instance, compared by
	 * identity, counts as no data.
	 */
	private void showTrackInfo(AudioItem item, TrackMetadata2 metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String lineSeparator = System.getProperty("line.separator");
					if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
						if (metadata.getSongTitle().length() > 0) {
							// With a song title, the dialog title is the track title, a blank
							// line, then the song; without one it is the track title alone.
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The server section lists online or offline status, current and unique
						// listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners ) + lineSeparator
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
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
					showDialog(DIALOG_TRACK_INFO);
					String eventName = "";
					eventName = "Show Track Info";
					String eventDetail = "";
					// The analytics detail only records whether this URL differs from the last one
					// that failed as bad HTML.
					if (isNewTrackInfoHtml(item.uri)) {
						eventDetail = "Valid 7.html";
					} else {
						eventDetail = "Invalid 7.html";
					}
					Analytics.trackEvent("Radio", eventName, eventDetail);
				}

			});
		}
	}
	/**
	 * Groups 1 to 3 also serve as permission request codes in setRingtoneWithPermission and
	 * onRequestPermissionsResult, so they must stay distinct from REQUEST_WRITE_SETTINGS.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index that onCreateTrackMenu stored; -1 means the item did not
		// come from that menu and goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		AudioItem audioItem;
		switch(group) {
			case MENU_GROUP_NOTIFICATION_SOUND:
				// Setting a sound takes two steps: first the system write-settings grant, then the
				// storage permission inside setRingtoneWithPermission. If the first is missing,
				// the user is asked and onActivityResult resumes the request.
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
					}
				}
				return true;
			case MENU_GROUP_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_GROUP_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, position);
					}
				}
				return true;
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_GROUP_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
					}
				}
				return true;
			// The share text comes from buildNowPlayingText, or from the app name when that is
			// empty; a missing item or playlist shows a toast instead.
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					audioItem = null;
					Intent it = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String title = buildNowPlayingText(audioItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							it = new Intent(Intent.ACTION_SEND);
							it.setType("text/plain");
							it.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (it != null) {
						this.startActivity(it);
					}
				}
				return true;
			case MENU_GROUP_TRACK_INFO:
				// trackInfoItem must be set before showDialog, because onPrepareDialog reads it to
				// choose and start the metadata task.
				audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			// Only downloadable tracks that are not live streams qualify. The play intent is
			// wrapped in a PendingIntent so the cache service can start playback after the
			// download, and a second PendingIntent carries a playlist LOAD. Each gets its own
			// IdGenerator request code so the system does not merge them.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String title = track.title;
						Intent it = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
						it.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
						it.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
						if (list != null) {
							it.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", list.id);
						}
						it.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68987_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							it.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
						}
						Intent loadIntent = Radio68987_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						it.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, requestCode, it, 0);
						if (pi != null) {
							// A bound cache service takes the download call directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY set starts the cache service and
							// carries the same PendingIntent.
							if (cacheService != null) {
								cacheService.download(track.uri, false, true, pi);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pi);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio68987");
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						// Queuing skips live streams and tracks that cannot be downloaded, and
						// falls back to a start intent with AUTOPLAY false when the cache is not
						// bound.
						if (track.isDownloadable() && !track.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.queueDownload(track.uri);
							} else {
								Intent it = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								it.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", track.uri);
								it.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
								startService(it);
							}
						}
					}
				}
				return true;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; without one the choice does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				return true;
			case MENU_GROUP_PLAY_NOW:
			case MENU_GROUP_PLAY_THIS_TRACK_NOW:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio68987");
				return true;
			// Pause and stop act only on the row the service is playing right now, within this
			// same playlist; on any other row they do nothing.
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			case MENU_GROUP_RESET_PROGRESS:
				// On the playing track the player is released before its saved progress is set to
				// zero. Any other track only has its saved progress zeroed, and that needs the
				// cache service. The rows are redrawn only when something changed.
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.releasePlayer();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case MENU_GROUP_DELETE_CACHED:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						// Deleting goes straight to a bound cache service, or through a DELETE
						// start intent otherwise.
						if (cacheService != null) {
							cacheService.deleteCached(track.uri);
						} else {
							Intent it = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							it.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", track.uri);
							startService(it);
						}
					}
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony when the type is TYPE_RINGTONE. The first failing check shows a toast;
	 * otherwise the item, folder and type go to SetRingtoneService, whose result comes back to
	 * SetRingtoneReceiver.
	 */
	private void setRingtoneForItem(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent it = new Intent(this, SetRingtoneService.class);
							it.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", track);
							it.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							it.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
							startService(it);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing unless the service plays this list. The title is taken from the service only
	 * when trackTitleView is null, and the time shows the current position or 0:00.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlaylistPlaying()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					String s;
					if (pos != -1) {
						s = TimeFormatter.format(pos);
					} else {
						s = "0:00";
					}
					setTimeText(s);
					if (audioService.isPlaying()) {
						if (timeView != null) {
							// Removing before reposting keeps repeated calls from stacking several
							// one-second pollers on the label.
							timeView.removeCallbacks(progressUpdater);
							timeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				// The buttons follow the service's playing state even when it has no track loaded.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// an outside tap goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pending request is stored before the dialog opens so onActivityResult can resume it
	 * after the system settings screen. OK opens that screen for this package; every other outcome
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent it = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						it.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
						startActivityForResult(it, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					case Dialog.BUTTON_NEUTRAL:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				listener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	/**
	 * Stores the request, then checks the runtime storage permission. The request code is the menu
	 * group (1, 2 or 3), so onRequestPermissionsResult can map it back to a ringtone type. If the
	 * permission is already held, the sound is set at once and the pending request is cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system advises a rationale, the confirm dialog explains the need before the
			// permission request; otherwise the request is made directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio68987.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							case Dialog.BUTTON_NEUTRAL:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
						listener, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Only groups 1 to 3 map to a RingtoneManager type; any other code leaves the sound
			// unchanged.
			switch(requestCode) {
				case MENU_GROUP_RINGTONE:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_GROUP_NOTIFICATION_SOUND:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_GROUP_ALARM_SOUND:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_NOW = 14;
	private static final int MENU_GROUP_PLAY_THIS_TRACK_NOW = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_PROGRESS = 18;
	private static final int MENU_GROUP_DELETE_CACHED = 19;
	/**
	 * Throws IllegalArgumentException for any type other than ringtone, alarm or notification; the
	 * callers in this class pass only those three.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	/**
	 * Below API 23 the write-settings permission is granted at install, so it counts as held.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE, for example a Wi-Fi-only
	 * tablet, disables the ringtone option.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Exactly one of play and pause is visible: pause shows only when the service is playing this
	 * screen's list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlaylistPlaying();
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
	/**
	 * The label is looked up lazily, so calls that arrive before or after the layout's views are
	 * found are safe from a null reference.
	 */
	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * A URL that last failed with ERROR_BAD_HTML is not fetched again; onPrepareDialog shows empty
	 * info for it. A null URL always counts as not new.
	 */
	private boolean isNewTrackInfoHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem it;
        // Share is forced into the action bar with its own icon; otherwise it is removed from the
        // menu.
        if (showShareAction) {
	        it = menu.findItem(R.id.share);
	        if (it != null) {
	        	it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        }
	        if (it != null) {
	            it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	it.setIcon(R.drawable.ic_share_black_24dp);
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
		// The refresh item is kept only for expandable lists. If an expansion began before the
		// menu existed, startProgressWhenReady starts the spinner now that the item can be found.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass overload that also takes the inflater and a flag finishes building the
		// menu.
		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return( super.onPrepareOptionsMenu( menu ) );
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.share:
			{
				String title = "";
				// The share text prefers the service's now-playing text unless it is the no_track
				// placeholder, then adds the uri of a remote current item. Without a service track
				// it uses the local current item, and without either it falls back to the app
				// name.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						title = getString(R.string.listening_to, trackTitle);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				final Intent it = new Intent(Intent.ACTION_SEND);
				it.setType("text/plain");
				it.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(it);
				handled = true;
				break;
			}
			// Stop counts as handled even with no bound service, so the superclass never sees it.
			case R.id.stop:
			{
				if (audioService != null) {
					Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(it);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				// This item only shows a toast and never scrolls the list.
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh:
			{
				// The scroll position and play state are saved before the refresh replaces the
				// list, so updatePlaylistView can scroll back to the same row afterwards.
				savePlaybackState();
				refreshPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio68987");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				// The repeat items count as handled only when a playlist exists; otherwise they go
				// to the superclass.
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				// handled stays false for both shuffle items, so after the mode is changed the
				// superclass's onOptionsItemSelected also sees the item.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				handled = false;
				break;
			}
		}
		if (!handled) {
			return super.onOptionsItemSelected(item) ? true : false;
		}
		return true;
	}
	/**
	 * The saved preference wins, then the current playlist's mode, then the service's, then
	 * SEQUENTIAL. valueOf throws if the stored name is no longer a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String stored = getAudioPreferences().getString(PLAYLIST_MODE_KEY, null);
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
	 * The mode goes to both this list and the service's list, which may be the same object, and is
	 * saved with commit, which writes synchronously, so getPlaylistMode reads it back right away.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}
		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(PLAYLIST_MODE_KEY, mode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * The service applies the repeat mode through its own setter, while the local list has its
	 * field set directly; the name is saved under REPEAT_MODE_KEY with a synchronous commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(REPEAT_MODE_KEY, mode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * A primary of -1 means no swatch color, so the controls keep their background. The secondary
	 * color goes to applyToolbarTheme, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(secondary);
	}
    /**
     * With -1 and a resolvable toolbar theme, themeColor becomes the theme's primary color; with a
     * given color, it becomes that color; with -1 and no theme, it keeps its earlier value. The
     * play, pause and stop icons and both text labels are tinted with themeColor.
     */
    private void applyToolbarTheme(int accentColor) {
    	if (accentColor == -1) {
    		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    		if (themeId != 0) {
	    		int themeResId = ThemeUtils.getThemeStyle(this, themeId);
				accentColor = ThemeUtils.getPrimaryColor(themeResId);
				themeColor = accentColor;
    		}
    	} else {
    		themeColor = accentColor;
    	}
		themeAccentColor = themeColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
    		int themeResId = ThemeUtils.getThemeStyle(this, themeId);
    		themeAccentColor = ThemeUtils.getAccentColor(themeResId, themeColor);
		}
    	ImageView v = (ImageView) findViewById(R.id.play);
    	if (v != null) {
    		v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    	}
    	v = (ImageView) findViewById(R.id.pause);
    	if (v != null) {
    		v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    	}
    	TextView tv = (TextView) findViewById(R.id.track_title);
    	if (tv != null) {
    		tv.setTextColor(themeColor);
    	}
    	tv = (TextView) findViewById(R.id.time_current);
    	if (tv != null) {
    		tv.setTextColor(themeColor);
    	}
    	v = (ImageView) findViewById(R.id.stop);
    	if (v != null) {
    		v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    	}
    }
    /**
     * One Toast is reused, so quick mode changes replace its text rather than queue several
     * toasts.
     */
    private void showToast(String toastText) {
    	if (toastText != null && toastText.length() > 0) {
	        if (toast == null) {
	        	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	        	toast.setText(toastText);
	        	toast.show();
	        }
    	}
    }
    @Override
    protected void onUserLeaveHint() {
    }
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * The list position and play state are saved on every pause, and the retaining flag is reset.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        savePlaybackState();
		retainingInstance = false;
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set only while the system keeps this instance across a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * The track-info task is cancelled so its callback cannot post dialogs to a destroyed
	 * activity; the service binding itself is released in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
        audioService = null;
		super.onDestroy();
	}
    private SharedPreferences getAudioPreferences() {
    	// This file holds the shuffle and repeat settings.
    	return this.getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * On return to an expandable list, the manager's saved status decides: EXPANDED triggers a new
	 * expansion and returns, and SAVED triggers a load of a file at most one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio68987_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Back from the write-settings screen: if the grant now holds and a request is pending, it
	 * resumes at the storage permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 are the menu groups used as permission request codes. An empty result array, as
	 * from an interrupted request, or a denial sets nothing, and the pending request is cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
    
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The player is bound with the START action and player type 3; serviceBindRequested stays
		// true until onStop, so a bind still connecting is not requested twice.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent it = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
			it.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
			bindService(it, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop clears the field
		// when unregistering, so a start never registers twice.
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
	        IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68987.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev396765.app378077.Radio68987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev396765.app378077.Radio68987.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev396765.app378077.Radio68987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev396765.app378077.Radio68987.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	        	broadcastManager.registerReceiver(playlistReceiver, filter);
	        }
		}
		// Refreshes the controls from a service that is still connected; with none connected this
		// does nothing until onServiceConnected.
		updatePlaybackUi();
	}
	/**
	 * True only when a service and a local playlist both exist and the service holds the same
	 * playlist.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop only when expandable and only while the manager is not
		// already saving or expanding.
		if (playlistExpandable && !Radio68987_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding happens after the cache sync task is cancelled, so the task does not keep
		// running against this stopped screen.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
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
		// The cached views are cleared so the next start looks them up again. Polling and blinking
		// stop, and the time label is left visible.
		trackTitleView = null;
		seekBar = null;
		if (timeView != null) {
			timeView.removeCallbacks(progressUpdater);
			timeView.setVisibility(View.VISIBLE);
		}
		if (blinkRunner != null) {
			blinkRunner.stop();
		}
		// This also clears startProgressWhenReady, so a spinner waiting for the menu is not
		// started after the stop.
		stopRefreshAnimation();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view, because it is not tracked while
		// the user scrolls.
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
	 * The managed dialogs are created once per id. Cancelling the progress dialog cancels the
	 * running metadata task, and dismissing the info dialog clears showingTrackInfo so it is not
	 * shown again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					
				});
				dialog = progressDialog;
				break;
			}
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
			default:
				return super.onCreateDialog(id);
		}
		return dialog;
	}
	/**
	 * Runs on every showDialog, including the automatic re-show after recreation, so a restored
	 * trackInfoItem restarts its fetch here. Live streams use StreamInfoTask unless the URL last
	 * failed as bad HTML; assets use MetadataLoadTask; other tracks use RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog( int id, final Dialog dialog )
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem track = trackInfoItem;
				if (track != null) {
					final AudioItem finalItem = track;
					if (track.type.isLiveStream()) {
						if (isNewTrackInfoHtml(track.uri)) {
			        		trackInfoItem = track;
							StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
								@Override
								public void onLoaded(TrackMetadata2 metadata) {
						        	 showTrackInfo(finalItem, metadata);
								}

								@Override
								public void onError(String url, int code) {
									// Only ERROR_BAD_HTML (a page without a status line) marks a bad 7.html.
									if (code == StreamInfoTask.ERROR_BAD_HTML)
										lastBadHtml = url;
								}
							};
								StreamInfoTask streamTask = new StreamInfoTask(listener);
								trackInfoTask = streamTask;
								streamTask.execute(new String[] { track.uri });
						} else {
							// A URL that failed before goes straight to the dialog with the
							// empty-info instance, which shows the title and description only.
							showTrackInfo(track, TrackMetadata2.getEmptyStreamInfo());
						}
					} else {
		        		trackInfoItem = track;
						// Non-stream results fill artist, album and year, using empty text for
						// null metadata, then swap the progress dialog for the info dialog.
						MetadataCallback listener = new MetadataCallback() {
							@Override
							public void onMetadata(TrackMetadata metadata) {
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								trackInfoTitle = finalItem.title;
								trackInfoArtist = metadata != null ? metadata.artist : "";
								trackInfoAlbum = metadata != null ? metadata.album : "";
								trackInfoYear = metadata != null ? metadata.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = finalItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
								Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
							}
						};
						if (track.isAsset()) {
	                        MetadataLoadTask newLoader = new MetadataLoadTask( listener );
	                        trackInfoTask = newLoader;
	                        try
	                        {
	                          String assetName = track.uri;
	                          if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
	                            // Asset names are relative to the playlist folder when it has one;
	                            // folder "radio" and uri "a.mp3" open "radio/a.mp3".
	                            assetName = playlist.folder + "/" + assetName;
	                          }
	                          AssetFileDescriptor afd = getAssets().openFd( assetName );
	                          newLoader.execute( new AssetFileDescriptor[] { afd } );
	                        }
	                        catch( IOException e )
	                        {
	                      	  e.printStackTrace();
		        	          trackInfoTask = null;
	                          trackInfoItem = null;
	                          // When the asset cannot be opened, removal of the progress dialog is
	                          // posted so it runs after this prepare call has returned.
	                          if( handler != null )
	                          {
	                            handler.post( new Runnable()
	                            {

	                              @Override
	                              public void run()
	                              {
		                            removeDialog(DIALOG_GETTING_TRACK_INFO);
	                              }

	                            } );
	                          }
	                        }
						} else {
		                        RemoteInfoTask newLoader = new RemoteInfoTask( listener );
		                        trackInfoTask = newLoader;
		                        newLoader.execute( new String[] { track.uri } );
						}
					}
				} else {
					// With no item to fetch, the progress dialog is removed through the handler,
					// and an error event is logged.
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}

						});
					}
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
			case DIALOG_TRACK_INFO:
				// Each section's heading, divider and text are shown only when its field is
				// non-empty and hidden otherwise; the title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title ));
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
								// The saved scroll offset is posted so it is applied after the
								// dialog has been laid out; only the description branch restores
								// it.
								scrollView.post(new Runnable() { 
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
				break;
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Asks the manager to load the saved file only if it is younger than maxAgeMillis; 0 is passed
	 * for an immediate reload. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent it = new Intent("com.mivorio.dev396765.app378077.Radio68987.PlaylistManager.action.LOAD", null, this, Radio68987_PlaylistManager.class);
		it.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		it.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(it);
	}
	/**
	 * Puts a fresh playlist with the screen's path, id and modes into the shared slot before
	 * starting the manager, which fills it from the four resource arrays named in the extras and
	 * saves it after expanding. The spinner starts here and stops in PlaylistManagerReceiver.
	 */
	private void refreshPlaylist() {
		Intent it = new Intent("com.mivorio.dev396765.app378077.Radio68987.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio68987_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist list = builder.build();
		Radio68987_PlaylistManager.setSharedPlaylist(list);
		int filesResId = R.array.Radio68987_track_files;
		int titlesResId = R.array.Radio68987_track_titles;
		int resDescriptionsId = R.array.Radio68987_track_descriptions;
		int resTypesId = R.array.Radio68987_track_types;

		it.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", filesResId);
		it.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		it.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resDescriptionsId);
		it.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", resTypesId);
		it.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		it.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(it);
		this.startRefreshAnimation();
	}
	/**
	 * Collapsing the action view ends the spinner, and clearing the flag stops onCreateOptionsMenu
	 * from starting it again.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Without a menu item yet, the flag records the request so onCreateOptionsMenu can start the
	 * spinner later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * savePlaybackState recorded, or row 0 by default.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68987);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapterHolder = (AudioListAdapter) recyclerView.getAdapter();
			if (adapterHolder != null) {
				adapterHolder.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null) {
			boolean matches = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService != null) {
				boolean playIt = false;
				// A pending start plays only when the service is stopped, or paused on a different
				// playlist, so it never interrupts this list's own paused track. The requested
				// track is consumed whether or not it played.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()) {
						playIt = true;
					} else if (audioService.isPaused()) {
						if (!matches) {
							playIt = true;
						}
					}
					if (playIt) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (pendingAutoPlay) {
					if (audioService.isStopped()) {
						playIt = true;
					} else if (audioService.isPaused()) {
						if (!matches) {
							playIt = true;
						}
					}
					if (playIt) {
						playTrack(0);
					}
				} else {
					// Nothing is pending, so the method returns here and the final reset of
					// pendingAutoPlay is not needed.
					return;
				}
				pendingAutoPlay = false;
			}
		}
	}
	// carries the service's current track and playback state over to a newly loaded playlist
	private void applyServiceState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list is the same playlist as the new one but not an exact
				// match, the service's current index is checked against its current item. If they
				// disagree, the item is searched in the new list by item and then by uri; for
				// example, a track at index 3 that now sits at index 5 gives index 5, and an
				// invalid index is not applied.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int i = servicePlaylist.getCurrentIndex();
					if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							i = newPlaylist.indexOf(current);
							if (i == -1) {
								i = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							i = -1;
						}
					}
					if (newPlaylist.isValidIndex(i)) {
						newPlaylist.setCurrentIndex(i);
					}
				}
				// The new list takes the service's playback state, then replaces the service's
				// list so both share one instance.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	/**
	 * The manager reads the list from the shared static slot, so it is set before the SAVE request
	 * starts.
	 */
	private void savePlaylist() {
		Intent it = new Intent("com.mivorio.dev396765.app378077.Radio68987.PlaylistManager.action.SAVE", null, this, Radio68987_PlaylistManager.class);
		it.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio68987_PlaylistManager.setSharedPlaylist(playlist);
		startService(it);
	}
	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, together with the
	 * play state and current index, in this activity's private preferences; updatePlaylistView
	 * reads listIndex back.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
    	if (firstVisibleItem == -1) {
    		firstVisibleItem = 0;
    	}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
	    	SharedPreferences.Editor prefEditor = prefs.edit();
	    	if (prefEditor != null) {
	    		prefEditor.putInt("listIndex", firstVisibleItem);
	    		if (playlist != null) {
	    			prefEditor.putString("playerState", playlist.playbackState.name());
	    			prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
	    		}
	        	prefEditor.commit();
	    	}
		}
	}
	private static final String PLAYLIST_FILENAME = "Radio68987_playlist.json";
	private static final String PLAYLIST_ID = "Radio68987/radio_playlist_378077_396765_68987";

	/**
	 * Always gives "radio_event", built by lower-casing "Radio" and adding the suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Checks cache entries against the files on disk on a background thread. It clears cached
	 * flags whose file is gone or unreadable, marks finished downloads as cached or resets them to
	 * NONE, queues QUEUED items again when downloads are allowed, and sets the service's current
	 * track to PLAYING, STREAMING or PAUSED. It returns whether any entry changed so onPostExecute
	 * can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio68987 radio;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... args) {
			boolean changed = false;
			Playlist list = radio.playlist;
			AudioService currentService = radio.audioService;
			if (list != null && radio.cacheService != null) {
				boolean storageReadable, downloadAllowed;
				String storageState = Environment.getExternalStorageState();
				// Both a writable and a read-only mount count as readable, since checking a cached
				// file only needs read access.
				storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				downloadAllowed = NetworkState.isDownloadAllowed();
				if (currentService != null) {
					boolean playlistsMatch;
					AudioItem serviceTrack;
					playlistsMatch = list.isSamePlaylist(currentService.getPlaylist());
					// When the playlists differ, a placeholder item stands in for the service
					// track instead of null, so isSameAs below is called with a real item.
					serviceTrack = playlistsMatch ? currentService.getCurrentItem() : AudioItem.empty();
					int trackCount = list.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = list.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							CacheItem cacheItem;
							boolean playable, currentServiceTrack;
							currentServiceTrack = item.isSameAs(serviceTrack);
							if (radio.cacheService.hasItem(itemUrl)) {
								cacheItem = radio.cacheService.getCacheItem(itemUrl);
								if (cacheItem.cached) {
									if (storageReadable && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(radio.cacheService.getCachedPath(cacheItem.fileName)).exists()) {
									} else {
										radio.cacheService.setItemCached(itemUrl, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (storageReadable && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(radio.cacheService.getCachedPath(cacheItem.fileName)).exists()) {
											radio.cacheService.setItemCached(itemUrl, true);
										} else {
											radio.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								if (downloadAllowed && cacheItem.state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.cacheService.queueDownload(item.uri);
									}
								} else if ((cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING)
										&& !(playlistsMatch && currentServiceTrack)) {
									radio.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playlistsMatch && currentServiceTrack) {
								if (currentService.isPlaying()) {
									playable = true;
								} else if (currentService.isPaused()) {
									playable = false;
								} else {
									// The current track with the service neither playing nor
									// paused keeps whatever state it had.
									continue;
								}
								if (playable) {
									if (currentService.isStreaming()) {
										radio.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
									} else {
										radio.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else {
									radio.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; no queuing and no play states
					// are set.
					int trackCount = list.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = list.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							CacheItem cacheItem;
							if (radio.cacheService.hasItem(itemUrl)) {
								cacheItem = radio.cacheService.getCacheItem(itemUrl);
								if (cacheItem.cached) {
									if (storageReadable && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(radio.cacheService.getCachedPath(cacheItem.fileName)).exists()) {
										continue;
									} else {
										radio.cacheService.setItemCached(itemUrl, false);
									}
									changed = true;
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (storageReadable && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(radio.cacheService.getCachedPath(cacheItem.fileName)).exists()) {
											radio.cacheService.setItemCached(itemUrl, true);
										} else {
											radio.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.cacheService;
			}
			return changed ? true : false;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast cannot fail.
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Registered in onStart for the SetRingtoneService success and error broadcasts that
	 * setRingtoneForItem leads to.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// no success message is shown
			} else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
				// no error message is shown
			}
		}
		
	}

	/**
	 * A delayed ad load puts the banner into the same container that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
