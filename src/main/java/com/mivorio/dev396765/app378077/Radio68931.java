/*
 * Runs a radio track list with play, pause and stop controls, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it; service state comes back
 * through those receivers and the two ServiceConnection callbacks. The playlist is either built at
 * once from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio68931_PlaylistManager. Those results come back as broadcasts, and syncServicePlaylist and
 * refreshPlaylistAdapter pass them to the service and the list. Track info is fetched by tasks
 * started when the progress dialog is prepared, and showTrackInfo turns the result into the info
 * dialog. Setting a ringtone, notification or alarm sound goes through a write-settings step and a
 * storage-permission step, with the pending action held in pendingRequestCode and
 * pendingPermissionTrack.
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
 * The activity passes itself to AudioListAdapter as both track click and track menu listener, so
 * row taps reach onTrackClick and row long-press menus reach onCreateTrackMenu and then
 * onContextItemSelected.
 */
public class Radio68931 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	/**
	 * Built once in the static block and shared by all instances; isParentReachable asks it with
	 * the "material" key.
	 */
	private static ParentChecker parentChecker;

	/**
	 * Used as the label of the "Play" and "Refresh" analytics events.
	 */
	private static final String MANAGER_NAME = "Radio68931";

	static {
		parentChecker = new ParentChecker();
	}

	/**
	 * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog calls. Preparing the
	 * progress dialog id is what starts a track-info fetch for pendingItem.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_ATTRIBUTE_DOWNLOAD_PROGRESS = 3;

	/**
	 * getPlaylistMode falls back to this only when there is no stored preference, no playlist and
	 * no bound service.
	 */
	private static final Playlist.ShuffleMode DEFAULT_PLAYLIST_MODE = Playlist.ShuffleMode.SEQUENTIAL;

	/**
	 * Used as context-menu group ids. The item id of each entry holds the row position, so
	 * onContextItemSelected reads the action from the group and the row from the id.
	 */
	private static final int MENU_EDIT_RINGTONE = 1;
	private static final int MENU_EDIT_NOTIFICATION_SOUND = 2;
	private static final int MENU_EDIT_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_PLAY_TRACK = 11;
	private static final int MENU_DOWNLOAD_TRACK = 12;
	private static final int MENU_CANCEL_TRACK_DOWNLOAD = 13;
	private static final int MENU_PLAY_TRACK_ITEM = 14;
	private static final int MENU_PLAY_TRACK_TITLE = 15;
	private static final int MENU_PAUSE_PLAYING = 16;
	private static final int MENU_STOP_PLAYING = 17;
	private static final int MENU_RESET_POSITION = 18;
	private static final int MENU_DELETE_DOWNLOAD = 19;

	/**
	 * Each code serves as the runtime-permission request code and also as the pendingRequestCode
	 * value that tells applySoundWithPermission and onRequestPermissionsResult which sound type to
	 * set.
	 */
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound action.
	 */
	private static final int RESULT_SYSTEM_WRITE = 50;

	/**
	 * Set from the toolbar swatch and used as the background of the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * -1 means not looked up yet. onCreate resolves it, and the share fallback text uses it for
	 * the app name.
	 */
	int appNameResId = -1;

	/**
	 * Mirrors the text last passed to setTrackTitle, even when the view was missing. It is saved
	 * across recreation and checked on a Stopped state to decide whether the title should be
	 * blanked.
	 */
	private String statusText;

	/**
	 * Control views found lazily. trackTitleView and seekBar are nulled in onStop, so the next use
	 * looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set when the player service connects. onStop does not clear it; onDestroy does.
	 */
	private AudioService audioService;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound;
	/**
	 * Set when bindService is called, so onStart does not bind twice while a connection is still
	 * pending. onStop uses it to unbind a request that has not connected yet.
	 */
	private boolean serviceBinding;

	/**
	 * Set by cacheConnection. Every use checks it for null and falls back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Each receiver field is non-null only while that receiver is registered: onStart creates and
	 * registers it, and onStop unregisters it and clears the field.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private PlaylistCacheTask preloadTask;

	/**
	 * Flipped on each blink tick. The tick that sees false hides the time and the next one shows
	 * it.
	 */
	private boolean timeBlinkState = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on that thread's looper.
	 */
	private final Handler handler = new Handler();

	private Playlist playlist;
	/**
	 * True when the resource arrays need expanding by the playlist manager. This selects the
	 * load/expand/save path over the direct build and turns on the refresh action.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;

	private TrackInfoTask pendingLoader;
	/**
	 * The item whose info is being fetched. It is saved as "GettingTrackInfo" so a fetch in
	 * progress can be resumed, and cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask2 pendingTask;
	boolean showingTrackInfo;
	/**
	 * isNewBadHtml compares against this: a live-stream URI equal to it gets empty info at once
	 * instead of a fetch. It survives recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the info dialog's scroll view. It is saved from the live view and reapplied
	 * after the description is laid out.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	/**
	 * The track* fields are the values shown by the info dialog. Each field left empty or null
	 * hides its heading, line and text.
	 */
	String trackDescription;

	// Requested action when permission is granted.
	private int pendingRequestCode = -1;
	/**
	 * Row position that goes with pendingRequestCode. Both are -1 when no sound action is waiting,
	 * and they are reset together on every exit path of the permission flow.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so a new shuffle or repeat message replaces the one showing instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private int toolbarThemeColor = 0xdfffffff;
	private int toolbarAccentColor = 0xdfffffff;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	private View trackInfoView;
	/**
	 * Set when refresh progress was requested before the menu item existed. onCreateOptionsMenu
	 * then shows the progress once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * These flags decide which entries onCreateTrackMenu adds and whether onContextItemSelected
	 * acts on them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Ask for the first track to play once both the playlist and the service are available.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none. Whichever of
	 * onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service
	 * consumes it.
	 */
	private int autoPlayTrack = -1;
	private int rotation = -1;

	private static boolean enabled = true;


	/**
	 * Connects the activity to AudioService and settles which playlist copy both sides use.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Syncing before the playlist checks lets the controls show the service state at once.
			// It does nothing unless the service already holds this playlist.
			syncPlaybackUi();

			// Start blinking the current time field if paused.
			if (audioService != null && isPlaybackActiveForPlaylist() &&
					audioService.getPlaybackState() ==
							AudioService.PlaybackState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}


			// A non-empty service playlist that matches ours replaces the local copy, so the
			// current index and state come from the service. An empty or missing one is given
			// ours. One belonging to another playlist is left playing untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((AudioListAdapter) adapter).setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the intent wins over the plain auto-play request.
				// Clearing both afterward stops refreshPlaylistAdapter from starting playback
				// again.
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

		// Only the flag is cleared; the audioService reference stays until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Each tick toggles the current-time view between visible and invisible. onStop and the
	 * Preparing, Playing and Stopped states stop the timer and force the view back to visible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeBlinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkState = !timeBlinkState;
			}
		}
	});

	/**
	 * Shows the service position every second. A position of -1 means none is known, so the time
	 * reads "0:00". The runnable reschedules itself only while the service reports playing, so a
	 * pause or stop ends the chain on its own.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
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
					// The chain is posted on the seek bar when there is one and on the time view
					// otherwise. onStop removes it from both.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	/**
	 * Builds the controls and list, restores saved state, and then chooses the playlist source. It
	 * builds directly from resources, asks the manager to load a file, or waits for a load already
	 * running.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio68931_activity_title);

		// Inflate controls.
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated from a ViewStub into radio_controls; the button lookups below
		// find them after this.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id it has in radio_controls instead
			// of being given a new one.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				// If inflation fails, hide the stub.
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The null checks let buttons already found keep their reference; each one found gets this
		// activity as its click listener.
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

		// The layout must contain the recycler; it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// True when the info dialog was showing or a fetch was in progress before recreation. It
		// is used below to choose the file age limit.
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {

			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// If the track info task was in progress, remember it.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved in-flight item counts as getting info even if the flag was false.
			if (pendingItem != null) {
				gettingTrackInfo = true;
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

			// Restores the refresh-progress and playlist flags so the menu and the load path match
			// the state before recreation.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// Get the track number to auto-play from the intent.
		Intent startIntent = getIntent();
		// The result of the fromNotification lookup is not stored.
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is not loading, the playlist is sourced here. Otherwise a
		// PLAYLIST_LOADED or similar broadcast will bring it.
		if (!Radio68931_PlaylistManager.isLoading(this)) {
			// Determine if the playlist needs to be expanded.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio68931_track_types,
					R.array.Radio68931_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				/*
				Load the playlist from the file managed by PlaylistManager. Allow a file up to one
				day old, unless the track info is being shown or loaded.
				*/
				final long maxAge;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms. When info is showing or loading, 0 is
				// passed instead.
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				} else {
					maxAge = 1000 * 60 * 60 * 24;
				}

				loadPlaylistFile(maxAge);
			} else {
				// The direct build sets the same path, AUTOMATIC source, stored shuffle mode, OFF
				// repeat mode and class-name id as refreshPlaylistFromResources, so both sources
				// describe the playlist the same way.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Radio68931/radio_playlist_378077_396765_68931";
				Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this,
						R.array.Radio68931_track_files, R.array.Radio68931_track_titles,
						R.array.Radio68931_track_descriptions, R.array.Radio68931_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name serves as the playlist id, which the PLAY_TRACK intent passes on
				// as PLAYLIST_ID.
				trackBuilder.id = getClass().getName();

				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start the flags are computed now. After recreation they already came from
			// the saved state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio68931_track_types, R.array.Radio68931_track_files);
			}

			// An expansion in progress shows the refresh progress now, or defers it until the menu
			// exists.
			if (Radio68931_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Let the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add the content ad.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		// Get the display rotation.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Stored for later use; a null display leaves it at -1.
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the color from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio68931_activity_title);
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

	/**
	 * Delegates to the shared checker with the fixed "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Creates the two managed dialogs once per id. Their contents are filled on each show in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
							// Both OK and cancel clear showingTrackInfo, so a closed dialog is not
							// recorded as showing on the next save.
							@Override
							public void onClick(DialogInterface d, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface d) {
								showingTrackInfo = false;
							}
						})
						.create();
			}

			// Indeterminate spinner shown while track info is fetched.
			case DIALOG_ATTRIBUTE_DOWNLOAD_PROGRESS: {
				ProgressDialog progressDialog;
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						// Cancelling drops the task and item and discards the dialog, so the next
						// request starts fresh.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_ATTRIBUTE_DOWNLOAD_PROGRESS);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Fills the info dialog from the track* fields, or starts the info fetch when the progress
	 * dialog is about to show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					String title;
					// An empty or null title shows the track_has_no_title string instead.
					if (trackTitle != null && trackTitle.length() > 0) {
						title = trackTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					tv.setText(title);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// The artist, album, year, status and description sections follow the same rule: a
				// non-empty value shows heading, separator line and text, and an empty or null one
				// sets all three to GONE.
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description text is laid
						// out; scrolling at once could be limited by the old content height.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_ATTRIBUTE_DOWNLOAD_PROGRESS) {
			// The fetch starts here, at the moment the progress dialog is shown. Opening this
			// dialog with pendingItem set is how MENU_TRACK_INFO requests info.
			AudioItem item = pendingItem;
			if (item != null) {
				// Live streams fetch stream info from the item URI. Other items read tag metadata
				// from a bundled asset or a remote URI.
				boolean isStreamInfo = item.type.isLiveStream();
				if (isStreamInfo) {
					String html = item.uri;

					/* Only start the background task if the HTML is not the last one that
					failed. */
					if (isNewBadHtml(html)) {
						pendingItem = item;
						Radio68931LoadListener listener = new Radio68931LoadListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						String[] params = new String[1];
						params[0] = html;
						task.execute(params);
					} else {
						// A URI equal to lastBadHtml skips the network and shows empty info.
						// showTrackInfo treats the empty-info object as no metadata.
						showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
					}
				} else {
					pendingItem = item;
					Radio68931MetadataCallback callback = new Radio68931MetadataCallback(this, item);
					// Assets are opened as file descriptors in the foreground and handed to
					// MetadataLoadTask; any other item is handed to RemoteInfoTask by URI.
					if (item.isAsset()) {
						MetadataLoadTask task = new MetadataLoadTask(callback);
						pendingTask = task;
						try {
							String assetLocalPath = item.uri;
							// The asset path gets the playlist folder as a prefix when one is set.
							// Folder "music" with path "a.mp3" opens "music/a.mp3". Without a
							// playlist the path is used as it is.
							String assetPathPrefix = playlist != null ? playlist.folder : null;
							String assetPath;
							if (assetPathPrefix != null && !"".equals(assetPathPrefix)) {
								assetPath = assetPathPrefix + "/" + assetLocalPath;
							} else {
								assetPath = assetLocalPath;
							}

							// openFd throws IOException for a path not in the assets, which leads
							// to the error runnable below.
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							AssetFileDescriptor[] params = new AssetFileDescriptor[1];
							params[0] = afd;
							task.execute(params);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio68931ErrorRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						String[] params = new String[1];
						params[0] = item.uri;
						task.execute(params);
					}
				}
			} else {
				// Reached when the dialog is shown with no pendingItem; a toast runnable is posted
				// and an analytics error event is sent.
				if (handler != null) {
					handler.post(new Radio68931ToastRunnable(this));
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Saves the list scroll position and playlist state each time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Sets retainingInstance before handing off to the superclass.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds both services and registers the receivers for the visible lifetime; onStop reverses
	 * each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// The START action intent carries the player type 3 extra. The binding flag blocks a
		// second bind while the first has not connected.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The bound flag takes bindService's return value, so a failed bind is retried on the next
		// onStart.
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			cacheServiceBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. Since onStop clears
		// the fields, every onStart after an onStop registers them again.
		if (audioServiceReceiver == null) {
			IntentFilter playFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
			playFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
			playFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
			playFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
			playFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, playFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Update the UI.
		syncPlaybackUi();
	}

	/**
	 * Saves the expandable playlist, cancels the cache check, unbinds, unregisters and stops the
	 * time updates. The order matters little except that saving uses the current playlist before
	 * anything else changes.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist to a file.
		if (playlistExpandable && !Radio68931_PlaylistManager.isSaving(this)) {
			// A save already running in the manager is not started twice.
			savePlaylistFile();
		}

		if (preloadTask != null) {
			preloadTask.cancel(true);
			preloadTask = null;
		}

		// Unbinding also covers a bind that was requested but not yet connected. Skipping it would
		// leak the connection.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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

		// Removes the update chain from both views, since progressUpdater posts to the seek bar or
		// the time view depending on which existed.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// The time view is forced visible so it is not left hidden by a blink tick.
		if (timeBlinker != null && timeCurrentView != null) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Nulling these views makes the next setTrackTitle and state handling look them up again.
		trackTitleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a later menu does not start the refresh progress
		// again.
		hideRefreshProgress();
	}

	/**
	 * Cancels a running info fetch and drops the service reference before the superclass tears the
	 * activity down.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shows share as an always-visible action when shareMenuEnabled and removes it otherwise. The
	 * refresh item is kept only when needRefreshAction is set, and any progress deferred by
	 * updateRefreshItem starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Make share menu item into an action if enabled.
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

		// refreshItem is captured here; updateRefreshItem and hideRefreshProgress expand or
		// collapse its action view.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cases that set handled return true. Any other item, including the shuffle entries, goes to
	 * the superclass handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		// The repeat entries need a playlist; without one they are left for the superclass.
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_all:
			case R.id.repeat_mode_single:
				if (playlist != null) {
					switch (item.getItemId()) {
						default:
						case R.id.repeat_mode_off:
							repeatMode = Playlist.RepeatMode.OFF;
							break;
						case R.id.repeat_mode_all:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							break;
						case R.id.repeat_mode_single:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							break;
					}

					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			// The inner switch maps the menu id to SEQUENTIAL or SHUFFLE; no toast is shown for
			// menu changes.
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				switch (item.getItemId()) {
					default:
					case R.id.shuffle_mode_off:
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						break;
					case R.id.shuffle_mode_on:
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						break;
				}

				setShuffleMode(shuffleMode, null);
				break;

			// Builds the share text from what is playing, then from the selected playlist item,
			// then from the app name, using the first that gives non-empty text.
			case R.id.share:
				handled = true;

				String nowPlaying = "";

				// Service text equal to the no_track string is skipped. A remote current item
				// still appends its URI, separated by a space only when text came before it.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// The playlist fallback uses nowPlaying(), which already wraps the text in
					// listening_to.
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = nowPlaying(currentItem);
				}

				// With nothing playing or selected, the app name fills the listening_to template.
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this,
							appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				break;

			// Saving first keeps the scroll position and state for when the rebuilt list comes
			// back through the PLAYLIST_EXPANDED broadcast.
			case R.id.refresh:
				// Save the current position.
				savePlaybackPosition();

				// Rebuild the playlist and show a progress indicator.
				refreshPlaylistFromResources();

				eventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", MANAGER_NAME);
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
				break;

			// Always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item) ? true : false;
		} else {
			return true;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * On coming back from stopped, an expandable playlist is re-sourced according to the manager
	 * status. EXPANDED triggers a fresh expansion, SAVED reloads the file, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio68931_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				// Allow a file up to one day old.
				loadPlaylistFile(1000 * 60 * 60 * 24);
			}
		}
	}

	/**
	 * Writes the keys onCreate reads back. The names must stay in step with the
	 * getString/getBoolean calls there.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only a fetch in progress is saved; its presence makes onCreate treat info as loading.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// the stored trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Receives the swatch color and text color for the toolbar.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch, so the controls background is left as it is, while the text color is
		// still applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves the list position and the playlist state.
	 */
	private void savePlaybackPosition() {

		// Stores the first fully visible row under "listIndex", and the playlist's state name and
		// current index, in this activity's private preferences. refreshPlaylistAdapter scrolls
		// back to "listIndex".
		if (layoutManager != null) {
			// Save the position for the next time the list is displayed.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 comes back when no row is fully visible, for example with an empty list; 0 is
			// stored instead.
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Handles the return from the system write-settings screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == RESULT_SYSTEM_WRITE) {
			if (canWriteSettings()) {
				// If the permission is now granted and a sound action is waiting, it moves on to
				// the storage-permission step. If not, the waiting action is dropped.
				if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
					applySoundWithPermission(pendingRequestCode, pendingPermissionTrack);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Settings.System.canWrite exists from API 23, and below that the write-settings permission is
	 * treated as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * The request code picks the sound type for the row in pendingPermissionTrack; a denial or
	 * empty result sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending action is cleared after every result, granted or not, including codes passed
		// to the superclass.
		pendingRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Handles the control buttons and the shuffle and repeat indicators.
	 */
	@Override
	public void onClick(View view) {
		int id;

		if (view != null) {
			switch (id = view.getId()) {
				// Play hands the whole playlist to the service and starts the play action at the
				// playlist's current index, or 0 without a playlist.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
						startService(intent);

						eventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", MANAGER_NAME);
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
					break;

				// Previous and next go to the service when it holds this playlist. Otherwise they
				// only move the local selection and redraw the list, without starting playback.
				case R.id.prev:
					if (isPlaybackActiveForPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.next:
					if (isPlaybackActiveForPlaylist()) {
						startService(new Intent(audioService.getNextAction(),
								null, this, audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
				// getPlaylistMode, and confirms with a toast.
				case R.id.indicator_shuffle:
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing playlist
				// or repeat mode counts as OFF, so the first tap sets ONE_TRACK.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
							playlist.repeatMode : Playlist.RepeatMode.OFF;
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
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Negative positions, such as a row with no adapter position, are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		eventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", MANAGER_NAME);
	}

	/**
	 * Builds the long-press menu for one row. The position becomes each entry's item id and the
	 * action its group id, which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		// The header uses the item title. The track info entry is added only when the row has an
		// item, while the sound and share entries depend only on the flags.
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			String label = audioItem.title;
			menu.setHeaderTitle(label);

			menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs a phone-capable device as judged by isTelephonyAvailable.
		if (ringtoneEnabled && isTelephonyAvailable()) {
			menu.add(MENU_EDIT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(MENU_EDIT_NOTIFICATION_SOUND, position, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(MENU_EDIT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Handles the long-press menu entries for a row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String label;

		// The item id carries the row position and the group id carries the action, as set up in
		// onCreateTrackMenu. -1 is never a row position, so such items go to super.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Cases that break instead of returning still reach the final return true. Only a -1 item
		// id and unknown groups reach the superclass.
		switch (item.getGroupId()) {
			case MENU_EDIT_RINGTONE:
				if (ringtoneEnabled) {
					// With write-settings already allowed, the flow goes straight to the
					// storage-permission step. Otherwise it first asks for write-settings and
					// resumes from onActivityResult.
					if (canWriteSettings()) {
						applySoundWithPermission(REQUEST_PERMISSION_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
					}
					return true;
				}
				break;

			case MENU_EDIT_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(REQUEST_PERMISSION_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
					}
					return true;
				}
				break;

			case MENU_EDIT_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(REQUEST_PERMISSION_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
					}
					return true;
				}
				break;

			// Shares the row's description via nowPlaying, falling back to the app name. A missing
			// playlist or item gives a toast instead of an intent.
			case MENU_SHARE:
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = nowPlaying(audioItem);

							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this,
										appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(position);
					if (infoItem != null) {
						boolean isStreamInfo = infoItem.type.isLiveStream();

						// Setting pendingItem before showDialog matters: onPrepareDialog reads it
						// to start the fetch.
						pendingItem = infoItem;
						showDialog(DIALOG_ATTRIBUTE_DOWNLOAD_PROGRESS);
					}
				}
				return true;

			case MENU_PLAY_TRACK_ITEM:
			case MENU_PLAY_TRACK_TITLE:
				playTrack(position);

				eventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", MANAGER_NAME);
				return true;

			// Pause and stop act only when the service holds this playlist and the row is its
			// current track.
			case MENU_PAUSE_PLAYING:
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
					return true;
				}
				break;

			case MENU_STOP_PLAYING:
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
					return true;
				}
				break;

			// Resets a row's stored play position to 0 in the cache service. When the row is the
			// one playing, the player is released first.
			case MENU_RESET_POSITION:
				boolean needNotify = false;
				if (audioService != null &&
						playlist != null) {
					boolean playingPlaylist = playlist.
							isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					if (playingPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.releasePlayer();

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}

						needNotify = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						needNotify = true;
					}

					// The list is redrawn so the row shows its reset position.
					if (needNotify) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Downloads a non-live, downloadable track and then plays it. A pending PLAY intent
			// for this track is given to the cache service to fire when the download finishes.
			case MENU_PLAY_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code. PendingIntents that differ
						// only in extras count as equal, so a reused code would pick up an
						// existing one with its old track index.
						int requestCode = IdGenerator.next();

						Playlist playlist = this.playlist;

						label = audioItem.title;

						Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this,
								AudioService.class);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

						if (playlist != null) {
							intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", playlist.id);
						}

						intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
								Radio68931_PlaylistManager.getActionPrefix());

						if (label != null && !label.isEmpty()) {
							intent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", label);
						}

						// Get an intent to reload the playlist from a file.
						Intent loadIntent = Radio68931_PlaylistManager.
								createLoadIntent(this, "Radio68931_playlist.json");
						// Create a pending intent to get the playlist and start the track.
						intent.putExtra("com.mivorio.dev396765.app378077.extra" +
								".PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
								IdGenerator.next(), loadIntent, 0));
						// Get a pending intent to start the track.
						PendingIntent pendingIntent = PendingIntent.getService(this,
								requestCode, intent, 0);
						if (pendingIntent != null) {
							// A bound cache service takes the download directly. Otherwise the
							// service is started with a DOWNLOAD intent that carries the same
							// autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false,
										true, pendingIntent);
							} else {
								// The cache service isn't bound, so start it with an intent.
								Intent serviceIntent = new Intent(
										"com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI",
										audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(serviceIntent);
							}

							eventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", MANAGER_NAME);
							return true;
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;

			// Queues a download without playback, directly or through a DOWNLOAD intent with
			// AUTOPLAY false.
			case MENU_DOWNLOAD_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						} else {
							// The cache service isn't bound, so start it with an intent.
							Intent serviceIntent = new Intent(
									"com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
							// Download, but don't play when complete.
							serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
						return true;
					}
				}
				break;

			// Cancelling needs a bound cache service; without one the entry falls through to the
			// final return true.
			case MENU_CANCEL_TRACK_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			// Deletes the cached copy, directly or by starting the cache service with a DELETE
			// intent.
			case MENU_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							// The cache service isn't bound, so start it with an intent.
							Intent serviceIntent = new Intent(
									"com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Gets the shuffle mode to use for the playlist.
	 *
	 * @return The shuffle mode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// A stored "PLAYLIST_MODE" name, written by setShuffleMode, takes priority. Without one
		// the order is the playlist's mode, then the service's, then DEFAULT_PLAYLIST_MODE.
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
		// constant.
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = DEFAULT_PLAYLIST_MODE;
			}
		}
		return mode;
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist. After onServiceConnected
	 * adopts the service copy these are the same object. The name is stored so getPlaylistMode
	 * returns it later.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		// commit writes synchronously, so a getPlaylistMode call right after sees the new value.
		SharedPreferences prefs = getAudioPreferences();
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
	 * Applies the repeat mode through the service, then to the local playlist, and stores it under
	 * "REPEAT_MODE". A later PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast resets the playlist to
	 * OFF.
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
	 * Named preferences file for shuffle and repeat modes, separate from the activity-private
	 * preferences that hold the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and then re-texted, which replaces a
			// message still showing.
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
	 * Ends a fetch and opens the info dialog with its result. Pending state is cleared at once,
	 * and the dialog work is posted to the handler so it runs on the activity's looper.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ATTRIBUTE_DOWNLOAD_PROGRESS);
					String statusAndServer;
					// Identity comparison with the shared empty-info object marks no metadata, so
					// the title is the item title alone and the status section stays empty.
					if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
						String lineSeparator = System.getProperty("line.separator");
						// A song title is put under the item title after a blank line; "Radio"
						// with song "Tune" gives "Radio", two line separators, "Tune".
						if (metadata.getSongTitle().length() > 0) {
							trackTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// A non-zero status reads as online. The listener, peak, maximum and
						// bitrate lines follow, one per line.
						String statusInfo = getString(metadata.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						String listenersInfo = getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						String peakListenersInfo = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxListenersInfo = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrateInfo = getString(R.string.metadata_bitrate, metadata.bitrate);
						statusAndServer = statusInfo + lineSeparator + listenersInfo +
								lineSeparator + peakListenersInfo + lineSeparator + maxListenersInfo +
								lineSeparator + bitrateInfo;
					} else {
						trackTitle = item.title;
						statusAndServer = "";
					}

					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// for stream info.
					trackShoutcast = statusAndServer;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					// The scroll is reset because this is a new result, not a restored dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					Analytics.trackEvent("Radio", "Show Track Info",
							isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * True only for a non-null URI different from lastBadHtml. When lastBadHtml is null, any
	 * non-null URI passes.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty path. It checks whether the file exists at the
	 * path the cache service maps it to.
	 */
	private boolean isCachedFile(String path) {
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * Hands the new playlist to the audio service, keeping the current track if it is the same
	 * playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens. A service with no playlist gets the
		// new one directly.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// Both callers set playlist to newPlaylist first, so this compares the service
				// copy with the new list. A match skips the index work and only copies the
				// playback state.
				if (!audioPlaylist.matches(playlist)) {
					// A service playing a different playlist keeps it; the new list is not handed
					// over.
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is kept when its item is still the one playing.
					// Otherwise the playing item is looked up in the new list, first as an item,
					// then by URI.
					int playIndex = audioPlaylist.getCurrentIndex();

					// If the current track doesn't match the playing one, look it up.
					if (playIndex == -1 || !AudioItem.areSame(
							audioPlaylist.getItem(playIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							// First try matching the item.
							playIndex = newPlaylist.indexOf(audioItem);
							// If that failed, try matching the path.
							if (playIndex == -1) {
								playIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							playIndex = -1;
						}
					}

					// An index not found or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(playIndex)) {
						newPlaylist.setCurrentIndex(playIndex);
					}
				}

				// The playback state is copied so the new list reports the same state the service
				// is in.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Asks the playlist manager to load Radio68931_playlist.json if it is no older than maxAge ms.
	 * PlaylistManagerReceiver handles the answer.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.action.LOAD", null, this,
				Radio68931_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68931_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.action.SAVE", null, this,
				Radio68931_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68931_playlist.json");
		// The intent carries only the file name, so the playlist is handed to the manager through
		// setCurrentPlaylist before the service starts.
		Radio68931_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts a rebuild of the playlist from the four resource arrays. The manager gets an empty
	 * playlist with the path, id and modes, and the result is saved to the file and announced as
	 * PLAYLIST_EXPANDED.
	 */
	private void refreshPlaylistFromResources() {
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio68931_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Radio68931/radio_playlist_378077_396765_68931";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		Radio68931_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio68931_track_files);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio68931_track_titles);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio68931_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio68931_track_types);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68931_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the refresh progress, or defers it until the menu exists.
		updateRefreshItem();
	}

	/**
	 * Attaches the playlist to the list, restores the saved scroll row, and settles any pending
	 * auto-play.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as both listeners; later calls
		// only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio68931));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play needs both a playlist and a service; without them the request stays pending
		// for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped, or paused on another playlist. A service paused on this same
				// playlist is not restarted, but the request is still consumed.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no explicit track and no pending request there is nothing to consume, so
				// the flag is left as it is.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Marks the row current, hands the playlist to the service and starts the play action at that
	 * index. Without an adapter item or a service only the current index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the view makes syncPlaybackUi load the new now-playing text, since it sets
			// the title only when this view is null.
			trackTitleView = null;
			// If the service is not bound, the same intent is used to bind, and onServiceConnected
			// performs the UI sync.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			syncPlaybackUi();
		}
	}

	/**
	 * Refreshes the title, time and buttons from the service, but only while it holds this
	 * playlist.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlaybackActiveForPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				// Any earlier update chain is removed before posting, so two chains never run at
				// once.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Pause is shown only while the service plays this playlist; in every other case the play
	 * button is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaybackActiveForPlaylist();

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
	 * Expands the refresh item's action view to show progress. Without the item,
	 * startProgressWhenReady records the request for onCreateOptionsMenu.
	 */
	private void updateRefreshItem() {
		boolean startLater;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	/**
	 * Collapses the progress and drops any deferred request.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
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

	/**
	 * Receiver for communication from PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies the playlist manager's broadcasts to the activity.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service's playlist is compared before the local one is replaced. A service
				// with no playlist counts as active.
				boolean playlistActive = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					playlistActive = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
				}

				// A loaded playlist always gets repeat OFF and the effective shuffle mode,
				// whatever the file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio68931_PlaylistManager.
						getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service gets the new list first, so refreshPlaylistAdapter's auto-play
					// checks see the updated service playlist.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					// The loaded playlist is written back at once, with the modes set above.
					savePlaylistFile();

					// playlistActive can only be true when audioService was non-null, so this
					// dereference needs no check.
					if (playlistActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// The time starts blinking if the service is paused on this playlist, matching
					// what onServiceConnected does.
					syncPlaybackUi();

					// If paused, make sure the time is blinking.
					if (audioService != null && isPlaybackActiveForPlaylist()
							&& audioService.getPlaybackState() ==
							AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
					equals(action)) {
				// The playlist file isn't there. Rebuild it from the resources.
				refreshPlaylistFromResources();
			} else if ("com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
					equals(action)) {
				// Same adoption as PLAYLIST_LOADED but without saving, since the expand request
				// already asked the manager to save. The progress is hidden even when the manager
				// returned no playlist.
				boolean playlistActive = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					playlistActive = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio68931_PlaylistManager.
						getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (playlistActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.broadcast.PLAYLIST_SAVED".
					equals(action)) {
			} else if ("com.mivorio.dev396765.app378077.Radio68931.PlaylistManager.broadcast.ERROR".
					equals(action)) {
				// Only ERROR_EXPANDING changes the screen, by hiding the refresh progress.
				String sStatus = intent.getStringExtra(
						"com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
				if (sStatus != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Applies the player service's broadcasts while the service plays this playlist; every other
	 * broadcast is dropped first.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts unless the service is playing this playlist.
			if (!isPlaybackActiveForPlaylist()) {
				return;
			}

			if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
				String sState = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
				// The state extra must name an AudioService.PlaybackState constant; valueOf throws
				// otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
				switch (state) {
					// Preparing shows the pause button, stops the blink and resets the time to
					// "0:00" before a position exists.
					case Preparing:
						// Show the status while preparing to play.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (timeBlinker != null && timeCurrentView != null) {
							timeBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// Playing syncs title and time from the service and keeps the time view
					// steady.
					case Playing:
						syncPlaybackUi();

						updatePlayPauseButtons(true);
						if (timeBlinker != null && timeCurrentView != null) {
							timeBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused switches to the play button and starts the time blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					// Stopped resets the seek bar and time and keeps the time view visible. A
					// title showing a previous track is blanked; null or the no_track text is left
					// in place.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if (timeBlinker != null && timeCurrentView != null) {
							timeBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// If it's showing a track playing previously, clear it.
						if (statusText == null ||
								statusText.equals(getString(R.string.no_track))) {
						} else {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Every state change redraws the list so the row showing play state updates.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0, which shows "0:00".
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra(
						"com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");

				// Show "no track" for empty text; clear the text once playback has stopped.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
					} else {
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
				// A message from the service replaces the track title; a missing message changes
				// nothing.
				String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * statusText is set even when the view is missing, so saved state and the Stopped check still
	 * see the intended text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looks the time view up once and reuses it; with no such view in the layout the text is
	 * dropped.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Resolves the control tint and applies it to the play, pause and stop icons and to the title
	 * and time text.
	 */
	private void applyToolbarTheme(int color) {
		// -1 takes the primary color of the toolbar theme. If that attribute does not resolve,
		// toolbarThemeColor keeps its previous value.
		if (color == -1) {
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resId));
				toolbarThemeColor = color;
			}
		} else {
			toolbarThemeColor = color;
		}

		toolbarAccentColor = toolbarThemeColor;
		int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId),
					toolbarThemeColor);
		}

		// SRC_IN keeps each icon's shape but replaces its color with the tint.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(toolbarThemeColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarThemeColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Guard used by syncPlaybackUi, the receivers and the prev/next buttons: the service exists,
	 * the playlist exists, and the service holds the same playlist.
	 */
	private boolean isPlaybackActiveForPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Starts SetRingtoneService for one row after checks in this order: external storage mounted,
	 * playlist present, row valid, not a live stream, and for ringtones only a phone-capable
	 * device.
	 */
	private void setRingtoneFromItem(int whichItem, int ringtoneType) {
		// First make sure there's external storage available.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(whichItem)) {
				item = playlist.getItem(whichItem);
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Trying to set ringtone on a device that can't make phone calls?
				if (!isTelephonyAvailable()) {
					// Notification and alarm sounds are still allowed on devices without a phone;
					// only the ringtone type is refused.
					if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
				}

				// Start a background service to save the file and set as sound.
				Intent intent = new Intent(this, SetRingtoneService.class);
				// The service gets the item, the playlist folder and the RingtoneManager type as
				// extras.
				intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Second permission step: it needs storage write permission before setting a sound for row
	 * whichItem.
	 */
	private void applySoundWithPermission(int requestCode, int whichItem) {
		pendingRequestCode = requestCode;
		pendingPermissionTrack = whichItem;

		// Without the permission, either a rationale dialog leads to the request or the request is
		// made directly. The answer returns to onRequestPermissionsResult with the same request
		// code.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio68931.this,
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
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// With the permission already granted the sound is set at once and the pending fields
			// are cleared.
			switch (requestCode) {
				case REQUEST_PERMISSION_RINGTONE:
					setRingtoneFromItem(whichItem, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_NOTIFICATION:
					setRingtoneFromItem(whichItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_ALARM:
					setRingtoneFromItem(whichItem, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE counts as a device
	 * without a phone.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.
				PHONE_TYPE_NONE;
	}

	/**
	 * Background pass that brings the cache service's entries for each playlist item in line with
	 * the files on storage and with the player's current state. It returns whether anything
	 * changed, and onPostExecute redraws the list then.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		/**
		 * Must be set before execute; cacheConnection does so. The task reads the activity's
		 * playlist and services through it.
		 */
		Radio68931 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			// Go through the playlist and check the cache states of the items. Fix any that don't match.
			boolean update = false;
			Playlist playlist = activity.playlist;
			AudioService currentService = activity.audioService;
			// The pass needs a playlist and a bound cache service; otherwise it reports no change.
			if (playlist != null && activity.audioCacheService != null) {
				String storageState = Environment.getExternalStorageState();
				boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				// Read once per pass; it decides whether queued items may start downloading.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				int size;

				if (currentService != null) {
					Playlist servicePlaylist = currentService.getPlaylist();
					boolean playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
					// When the service is on another playlist, the current item is the empty item,
					// so it is compared against that.
					AudioItem currentItem = playingPlaylist ? currentService.getCurrentItem() :
							AudioItem.empty();

					size = playlist.size();

					// Cancellation is checked before each item, so onStop stops the pass between
					// items.
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemLocalPath = item.uri;
							boolean itemActive = item.isSameAs(currentItem);
							CacheItem cacheItem;
							String itemAbsolutePath;

							// Items without a cache entry are not touched by the file checks but
							// can still get a playing state below.
							if (activity.audioCacheService.hasItem(itemLocalPath)) {
								cacheItem = activity.audioCacheService.
										getCacheItem(itemLocalPath);

								if (cacheItem.cached) {
									// Playing from local storage.
									itemAbsolutePath = cacheItem.fileName;
									// A local item whose file is gone, or any local item while
									// storage is unreadable, goes back to streaming.
									boolean downloaded = storageReadable && activity.isCachedFile(itemAbsolutePath);
									if (!downloaded) {
										activity.audioCacheService.setItemCached(itemLocalPath, false);
										update = true;
									}
								} else {
									// Streaming from network.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// If the file is stored, set state so it's offline available.
										itemAbsolutePath = cacheItem.fileName;
										// DOWNLOADED but not local: the item becomes local when
										// the file exists and storage is readable, and drops to NONE
										// otherwise.
										boolean downloaded = storageReadable && activity.isCachedFile(itemAbsolutePath);
										if (downloaded) {
											activity.audioCacheService.setItemCached(itemLocalPath, true);
										} else {
											activity.audioCacheService.setItemStatus(itemLocalPath, CacheItem.CacheState.NONE);
										}
										update = true;
									}
								}

								// The state was read before any setItemStatus calls in this pass.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when downloading is
								// allowed. Live streams and items that cannot be downloaded
								// are never started.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// When the track is active, it's handled further down in this
									// method.
									if (!playingPlaylist || !itemActive) {
										activity.audioCacheService.setItemStatus(itemLocalPath,
												CacheItem.CacheState.STOPPED);
										update = true;
									}
								}
							}

							// The active item gets its state from the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (playingPlaylist && itemActive) {
								if (currentService.isPlaying()) {
									// Check if streaming the active track.
									if (currentService.isStreaming()) {
										activity.audioCacheService.setItemStatus(itemLocalPath,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(itemLocalPath,
												CacheItem.CacheState.PLAYING);
									}
									update = true;
								} else if (currentService.isPaused()) {
									activity.audioCacheService.setItemStatus(itemLocalPath,
											CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
					}
				} else {
					// No audio service: only check the downloaded files.
					size = playlist.size();
					// Without a player service only the file checks run; queued and playing states
					// are left alone.
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemLocalPath = item.uri;
							if (activity.audioCacheService.hasItem(itemLocalPath)) {
								boolean downloaded;
								CacheItem cacheItem = activity.audioCacheService.
										getCacheItem(itemLocalPath);
								if (cacheItem.cached) {
									// Playing from local storage.
									String itemAbsolutePath = cacheItem.fileName;
									downloaded = storageReadable && activity.isCachedFile(itemAbsolutePath);
									if (downloaded) {
										// A local item whose file is present needs no change, so
										// update is not set for it.
										continue;
									}
									activity.audioCacheService.setItemCached(itemLocalPath, false);
								} else {
									// Streaming from network.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// If the file is stored, set state so it's offline available.
										String itemAbsolutePath = cacheItem.fileName;
										downloaded = storageReadable && activity.isCachedFile(itemAbsolutePath);
										if (downloaded) {
											activity.audioCacheService.setItemCached(itemLocalPath, true);
										} else {
											activity.audioCacheService.setItemStatus(itemLocalPath, CacheItem.CacheState.NONE);
										}
									} else {
										// Don't update.
										continue;
									}
								}
								// Reached only after a setItemCached or setItemStatus call in the
								// branches above.
								update = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(update);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean syncAdapter = (Boolean) result;
			if (!isCancelled() && syncAdapter && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * First permission step: it records the pending action and asks, through a confirm dialog, to
	 * open the system write-settings screen for this package.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int whichItem) {
		pendingRequestCode = requestCode;
		pendingPermissionTrack = whichItem;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.
										ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
								// The result comes back to onActivityResult under
								// RESULT_SYSTEM_WRITE, which continues with the stored pending
								// action.
								startActivityForResult(intent, RESULT_SYSTEM_WRITE);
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
	 * Both buttons share one listener, which tells them apart by the which argument. Back or
	 * outside-touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok_button, listener)
				.setNegativeButton(R.string.cancel_button, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Get an event name for use in Analytics calls.
	 *
	 * @return Returns "[type]_event".
	 */
	private static String eventName() {
		// Always returns "radio_event".
		return ("Radio").toLowerCase() + "_event";
	}

	/**
	 * Builds share text for one item.
	 */
	private String nowPlaying(AudioItem item) {
		// Title "Song" with artist "Band" and year "1999" gives "Song (Band, 1999)"; album "Album"
		// alone gives "Song (Album)". URL items get their path after a space. With no title the
		// path is used. A non-empty result is wrapped in listening_to; an empty one stays empty.
		String nowPlaying = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying = trackTitle + " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else {
						if (hasArtist) {
							nowPlaying += artist;
							if (hasYear) {
								nowPlaying += ", " + year;
							}
						} else if (hasYear) {
							nowPlaying += year;
						}
					}
					nowPlaying += ")";
				} else {
					nowPlaying = trackTitle;
				}

				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				String title = item.uri;
				if (title != null && title.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Connects the activity to AudioCacheService and starts the cache check.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			// The cache file is set and its load requested before the check task starts, which
			// reads the cache entries.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio68931_cache.dat");
			// A new task is made on each connection; onStop cancels it and clears the field.
			preloadTask = new PlaylistCacheTask();
			preloadTask.activity = Radio68931.this;
			preloadTask.execute();
		}

		// Clears the bound flag and the loader reference; audioCacheService itself keeps its last
		// value.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};
}
