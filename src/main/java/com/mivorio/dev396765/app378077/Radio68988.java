/*
 * Shows a list of radio tracks and drives their playback through a bound AudioService, while
 * keeping each track's download state in an AudioCacheService up to date. onCreate builds the
 * playlist directly from array resources, or, when the playlist is expandable, asks
 * Radio68988_PlaylistManager to load or expand it; the result comes back as local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers the receivers, and
 * onStop unbinds and unregisters them. Ringtone, notification and alarm assignment passes through
 * a write-settings step and a storage-permission step, carried across them by
 * pendingPermissionRequest and pendingPermissionTrack. Track info is fetched by background tasks
 * and shown in managed dialogs whose text is kept in the trackInfo fields so it survives
 * recreation.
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

public class Radio68988 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.TrackClickListener,
		AudioListAdapter.TrackMenuListener {
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 * Storage-permission requests use the assignment types 1 to 3 as their codes instead, and
	 * those arrive in onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	//
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	//
	private static final long ONE_DAY = 86400000L;
	//
	private static final int ACTION_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int ACTION_CONTEXT_MENU_DOWNLOAD = 12;
	private static final int ACTION_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int ACTION_CONTEXT_MENU_PLAY_STREAM = 14;
	private static final int ACTION_CONTEXT_MENU_PLAY_CACHED_LABEL = 15;
	private static final int ACTION_CONTEXT_MENU_PAUSE_CACHED_LABEL = 16;
	private static final int ACTION_CONTEXT_MENU_STOP_CACHED_LABEL = 17;
	private static final int ACTION_CONTEXT_MENU_RESTART_CACHED_LABEL = 18;
	private static final int ACTION_CONTEXT_MENU_DELETE_LABEL = 19;

	/*package*/ int fallbackNameRes = -1;
	private static boolean firstRun = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state, and the Stopped and now-playing handlers compare it with R.string.no_track
	 * to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * pendingPermissionRequest holds the assignment type (1 ringtone, 2 notification, 3 alarm) and
	 * pendingPermissionTrack holds the track index. Both are -1 when nothing is pending. Together
	 * they carry the user's choice across the write-settings screen and the storage-permission
	 * dialog.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * The playlist shown in the list and handed to the service. It is replaced on load and expand
	 * broadcasts, and by the service's own instance on connection when both are the same playlist.
	 */
	private Playlist playlist;
	private TrackInfoTask loadTask;
	/*package*/ TrackInfoTask2 infoTask;
	/*package*/ volatile String lastBadHtml;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog;
	 * onSaveInstanceState reads its scroll view's position.
	 */
	private View trackInfoView;

	private PlayerType playbackSource = PlayerType.STREAM;
	private AudioService audioService;
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	/**
	 * Mostly opaque white until applyThemeColors resolves a color from the toolbar theme or
	 * onToolbarSwatchReady supplies one.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	private AudioCacheService audioCacheService;
	/**
	 * audioBinding is set when bindService is called, and audioBound when the connection arrives.
	 * onStart checks both so it never binds twice, and onStop unbinds if either one is set.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * Set from bindService's return value in onStart, so it is already true before
	 * AudioCacheServiceConnection is called.
	 */
	private boolean cacheBound;
	/**
	 * These flags gate both the context-menu entries in onCreateTrackMenu and their handlers in
	 * onContextItemSelected; a false flag makes the matching group do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Started when the cache service connects and cancelled in onStop; its loop checks isCancelled
	 * between tracks.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Toggled on each progressBlinker tick to alternate the time text between visible and
	 * invisible.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created with no explicit looper during construction, so it posts to the main thread;
	 * showTrackInfo and the asset-error path rely on this to touch dialogs from task callbacks.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1 for none. Whichever of
	 * updateTrackList or onServiceConnected runs with both the service and the playlist ready
	 * consumes it once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * State of the track-info dialog: whether it is open, its scroll offset and the text of each
	 * section. All of it is saved in onSaveInstanceState and restored in onCreate, so the dialog
	 * can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null only during a fetch and saved as
	 * "GettingTrackInfo"; onCreate treats a restored value as a reason to load the playlist with
	 * max age 0.
	 */
	AudioItem trackInfoItem;
	private int toolbarColor;
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate. When true, track 0 starts once both the service and the playlist are
	 * ready, unless autoPlayTrack names a track.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the refresh menu item exists;
	 * onCreateOptionsMenu replays it and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	//
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Builds the share text for an item. Title "Song" with artist "Band" and year "1999" gives
	 * "Song (Band, 1999)". Only album "LP" gives "Song (LP)". Remote items get a space and their
	 * URL appended, and an item with no title falls back to its URL alone. A non-empty result is
	 * wrapped in R.string.listening_to; an empty one is returned as is.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Starts empty, so a null item, or one with neither title nor URI, yields "" and lets
		// callers fall back to the app name.
		String nowPlayingText = "";

		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
				boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
				boolean hasYear = (itemYear != null && itemYear.length() > 0);
				//
				if (hasArtist || hasAlbum || hasYear) {
					// Append the available details as "title (artist, album, year)"
					String details = itemTitle + " (";
					if (hasArtist) {
						details += itemArtist;
						if (hasAlbum) {
							details += ", " + itemAlbum;
						}
						if (hasYear) {
							details += ", " + itemYear;
						}
					} else if (hasAlbum) {
						details += itemAlbum;
						if (hasYear) {
							details += ", " + itemYear;
						}
					} else {
						details += itemYear;
					}
					itemTitle = details + ")";
				}
				// Remote items also carry their URI, so the shared text points at the stream; for
				// "Song (Band)" at a remote URI the result is "Song (Band) " followed by the URI.
				if (item.isRemote()) {
					nowPlayingText = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
				} else {
					nowPlayingText = itemTitle;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}
		// Returning "" rather than a wrapped empty string lets callers test length() == 0 and
		// substitute their own fallback.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Stores the choice before anything else so the asynchronous permission callbacks can find it.
	 * With storage write permission already granted it assigns at once and clears the pair;
	 * otherwise it requests the permission with the type (1 to 3) as the request code, which
	 * onRequestPermissionsResult maps back, after first showing an explanation when Android asks
	 * for a rationale.
	 */
	private void assignMediaWithPermission(int type, int trackIndex) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking for it again
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio68988.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining, or any button other than OK, drops the
										// pending choice so a later result cannot act on it.
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Type 1 is a ringtone, 2 a notification sound and 3 an alarm; any other value assigns
			// nothing but still clears the pending pair below.
			switch (type) {
				case 1:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers dismissal by back or outside touch so callers can clear their pending state
	 * there too.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio68988_activity_title);
		//
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			//
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		//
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
		//
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		//
		if (fallbackNameRes == -1) {
			fallbackNameRes = AppInfo.getAppNameResId(this);
		}
		boolean restoredTrackInfo = false;
		// A fetch that was running at save time restores trackInfoItem, which sets
		// restoredTrackInfo; together with showingTrackInfo it forces a fresh playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			//
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back on the controls at once, before the service reconnects and
			// sends fresh text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			//
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		//
		if (Radio68988_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio68988_track_types, R.array.Radio68988_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio68988_PlaylistManager.isExpanding(this)) {
				updateRefreshButton();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio68988_track_types, R.array.Radio68988_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age 0 when the info dialog was open or being fetched, otherwise one day. For
				// example, rotating with the info dialog open loads with max age 0.
				long maxAge = showingTrackInfo || restoredTrackInfo ? 0 : ONE_DAY;
				loadPlaylist(maxAge);
			} else {
				// Initialize the playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio68988/radio_playlist_378077_396765_68988";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio68988_track_files, R.array.Radio68988_track_titles, R.array.Radio68988_track_descriptions, R.array.Radio68988_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updateTrackList();
			}
		}
		//
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		//
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors resolve the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio68988_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Request codes 1 to 3 are the assignment types passed by assignMediaWithPermission. A grant
	 * assigns pendingPermissionTrack with the matching RingtoneManager type; a denial or empty
	 * result assigns nothing. Other codes go to the superclass. The pending pair is cleared after
	 * every result, whichever branch ran.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions,
										   final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Starts the manager's LOAD action for Radio68988_playlist.json with the given max age.
	 * PlaylistManagerReceiver answers PLAYLIST_LOADED by adopting the playlist and
	 * PLAYLIST_NOT_LOADED by expanding it from resources.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.action.LOAD",
				null,
				this,
				Radio68988_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68988_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item,
							   final TrackMetadata2 info) {
		// Fetch state is cleared before posting, so a later save or cancel no longer sees a fetch
		// in flight.
		infoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			// Dialog work is posted to the main handler because this can be called from a task's
			// callback. The posted block removes the progress dialog, fills the fields, resets the
			// scroll offset and shows the info dialog.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Analytics.trackEvent("Radio", "Show Track Info", isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * For stream metadata other than the shared empty instance, the song title is appended after
	 * two line separators, e.g. "Station", blank line, "Song". The server block lists online
	 * status (nonzero status means online), current and unique listeners, peak, maximum and
	 * bitrate, one per line. Artist, album and year are blanked, and the description comes from
	 * the item.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata2 info) {
		String newShoutcast;
		if (info != null && info != TrackMetadata2.getEmptyStreamInfo()) {
			String sep = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + sep + sep + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			//
			StringBuilder sb = new StringBuilder();
			sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(sep);
			sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			sb.append(sep);
			sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			sb.append(sep);
			sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			sb.append(sep);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			newShoutcast = sb.toString();
		} else {
			trackInfoTitle = item.title;
			newShoutcast = "";
		}
		trackInfoShoutcast = newShoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play needs a connected service: it hands over the playlist and starts the play action at
		// the playlist's current index, or 0 when there is no playlist. Without a service the tap
		// does nothing.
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
				Analytics.trackEvent("Radio", "Play", "Radio68988");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service only when it holds this playlist; otherwise
			// they move the local playlist's cursor and redraw the list, and with no playlist they
			// show an error.
			if (isServiceTrackPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isServiceTrackPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist or a
			// null mode counts as OFF, so the first tap selects ONE_TRACK.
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
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// The item id carries the track index from onCreateTrackMenu, and -1 marks an entry that
		// did not come from the track menu.
		int trackIndex = aItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(aItem);
		}
		int groupId = aItem.getGroupId();
		switch (groupId) {
			// Groups 1 to 3 act only while their flag is on. They first secure write-settings
			// access, then go through assignMediaWithPermission for storage permission.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						assignMediaWithPermission(1, trackIndex);
					} else {
						requestWriteSettings(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						assignMediaWithPermission(2, trackIndex);
					} else {
						requestWriteSettings(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						assignMediaWithPermission(3, trackIndex);
					} else {
						requestWriteSettings(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameRes));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// Stores the item and opens the progress dialog; preparing that dialog in
			// onPrepareDialog starts the actual fetch.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			// Builds a PendingIntent for the AudioService play action (track, player type 3,
			// playlist id, manager prefix, title, and a pending reload of the saved playlist) and
			// gives it to the cache service to fire once the download finishes. Each PendingIntent
			// gets a fresh IdGenerator request code, because intents that differ only in extras
			// would otherwise share one PendingIntent.
			case ACTION_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist == null) {
					return true;
				}
				AudioItem playItem = playlist.getItem(trackIndex);
				if (playItem == null || !playItem.isDownloadable() || playItem.type.isLiveStream()) {
					return true;
				}
				int requestCode = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String title = playItem.title;
				Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY",
						null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
				if (currentPlaylist != null) {
					playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
						Radio68988_PlaylistManager.getPrefix());
				if (title != null && !title.isEmpty()) {
					playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
				}
				Intent loadIntent = Radio68988_PlaylistManager.createLoadIntent(this, "Radio68988_playlist.json");
				playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				if (playPendingIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				// A bound cache service is called directly; otherwise the same request goes out as
				// a DOWNLOAD intent with AUTOPLAY and the pending play intent.
				if (audioCacheService != null) {
					audioCacheService.download(playItem.uri, false, true, playPendingIntent);
				} else {
					Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", playItem.uri);
					intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", playPendingIntent);
					startService(intent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio68988");
				return true;
			// Queues a download for a downloadable, non-live item without playing it, through the
			// bound cache service or a DOWNLOAD intent with AUTOPLAY false.
			case ACTION_CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(selectedItem.uri);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				return true;
			// Cancelling needs the bound cache service; without it the selection is consumed and
			// nothing happens.
			case ACTION_CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				return true;
			case ACTION_CONTEXT_MENU_PLAY_STREAM:
			case ACTION_CONTEXT_MENU_PLAY_CACHED_LABEL:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio68988");
				return true;
			// Pause and stop act only when the chosen row is the service's current track on this
			// same playlist; autoplay is switched off first so the service does not move on by
			// itself.
			case ACTION_CONTEXT_MENU_PAUSE_CACHED_LABEL:
				if (audioService != null && playlist != null) {
					boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (trackIsCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			case ACTION_CONTEXT_MENU_STOP_CACHED_LABEL:
				if (audioService != null && playlist != null) {
					boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (trackIsCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			// For the current track, restart releases the player and resets its cached progress to
			// 0; for any other track only the progress is reset. The list is redrawn when either
			// path ran.
			case ACTION_CONTEXT_MENU_RESTART_CACHED_LABEL:
				if (audioService != null && playlist != null) {
					boolean result = false;
					boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (trackIsCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						result = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						result = true;
					}
					if (result) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes the cached copy, through the bound cache service or a DELETE intent when it
			// is not bound.
			case ACTION_CONTEXT_MENU_DELETE_LABEL:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(aItem);
		}
		// Groups 1 to 6 break out of the switch and are reported as handled here, even when their
		// flag left them idle.
		return true;
	}

	/**
	 * An indeterminate progress dialog for DIALOG_GET_TRACK_INFO. Cancelling it interrupts the
	 * running task and removes the dialog, so the next showDialog creates and prepares a fresh
	 * one, which starts a new fetch.
	 */
	private ProgressDialog getTrackInfoProgress() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.getting_track_info));
		dialog.setIndeterminate(true);
		//
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (infoTask != null) {
					infoTask.cancel(true);
					infoTask = null;
					trackInfoItem = null;
					removeDialog(DIALOG_GET_TRACK_INFO);
				}
			}
		});
		return dialog;
	}

	/**
	 * textColor -1 means resolve it from the toolbar_theme attribute; if the theme cannot be
	 * resolved, the previous toolbarTextColor stays. The accent is derived from the same theme,
	 * and the color tints the play, pause and stop icons and the title and time texts.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
				toolbarTextColor = textColor;
			}
		} else {
			toolbarTextColor = textColor;
		}
		accentColor = toolbarTextColor;
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), toolbarTextColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarTextColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarTextColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * statusText is set even when the view is missing, so it can still be saved and reapplied. The
	 * view is cached; playTrack and onStop clear the cache, and refreshPlaybackUi treats a null
	 * cache as a cue to reload the now-playing text.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(final String value) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(value);
		}
	}

	/**
	 * Moves the local cursor first, then needs both an adapter item at the index and a connected
	 * service. It sends the play action for that index and clears the cached title view so the
	 * title is reloaded. Without a binding it binds with the play intent; otherwise it refreshes
	 * the controls directly.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/*package*/ void refreshPlaybackUi() {
		if (audioService == null || !isServiceTrackPlaying()) {
			return;
		}
		//
		// Set playing track status
		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			//
			int position = audioService.getPosition();
			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
			//
			if (audioService.isPlaying() && timeCurrentView != null) {
				// Removing before posting keeps repeated refreshes from stacking several progress
				// loops.
				timeCurrentView.removeCallbacks(progressUpdater);
				timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		} else {
			setTimeText("0:00");
		}
		//
		updatePlayerButtons(audioService.isPlaying());
	}

	/**
	 * Pause shows only while playing and while the service holds this playlist; play shows in
	 * every other case, so only one of the two is visible.
	 */
	private void updatePlayerButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isServiceTrackPlaying();
		//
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
	 * The time text is forced visible after stopping, since a blink tick may have left it hidden.
	 */
	private void stopBlinking() {
		if (progressBlinker != null && timeCurrentView != null) {
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
	 * value; the callers here pass only the three types used in assignMediaWithPermission.
	 */
	private String getRingtoneLabel(int type) {
		int msg;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				msg = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				msg = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				msg = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(msg);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones only, that the device has telephony; each
	 * failure shows a toast. Success hands the item, its folder and the type to
	 * SetRingtoneService, whose outcome broadcasts reach SetRingtoneReceiver.
	 */
	private void setRingtoneFromTrack(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", audioItem);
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
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist carrying only the path, modes and id as the manager's current playlist,
	 * then asks the manager to EXPAND it from the four array resources and save it under the
	 * shared filename. The refresh progress shown here is hidden by PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio68988_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio68988/radio_playlist_378077_396765_68988";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio68988_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68988_track_files);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68988_track_titles);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68988_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68988_track_types);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68988_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshButton();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
	 * position savePlaybackState stored.
	 */
	private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio68988));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restore our position in the list
			int firstVisibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// An explicit autoPlayTrack plays if the service is stopped, or paused on another
			// playlist (&& binds tighter than ||), and is consumed either way. Without one, track
			// 0 plays only while autoPlayPending is set. When no service is connected yet,
			// onServiceConnected handles autoplay instead.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, together with the
	 * playlist's playback state name and current index. commit writes synchronously, so the values
	 * are on disk before onPause returns. updateTrackList reads "listIndex" back.
	 */
	private void savePlaybackState() {
		int firstVisibleIndex;

		if (layoutManager == null) {
			return;
		}
		firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleIndex == -1) {
			firstVisibleIndex = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Save our position in the list
				editor.putInt("listIndex", firstVisibleIndex);
				//
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, unlike the per-activity
	 * preferences used for the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolution order: the stored preference, then the playlist's mode, then the service's mode,
	 * then SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode result = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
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
	 * Applies the mode to both the local playlist and the service's playlist, which may be the
	 * same object, and persists it, so getShuffleMode returns it from then on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Always OFF, so the load and expand handlers set repeat to OFF on each playlist they adopt.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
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
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				? Settings.System.canWrite(this) : true;
	}

	/**
	 * Records the pending pair, then on OK opens the system write-settings screen for this
	 * package. That screen returns no grant result, so onActivityResult checks access again.
	 */
	private void requestWriteSettings(final int type, final int trackIndex) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Re-checks access because the result code does not say whether it was granted; if granted,
	 * the stored pair continues into the storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					assignMediaWithPermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				// User did not actually grant permission to use Settings.System.WRITE_SETTINGS
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
	 * setRingtoneFromTrack and onCreateTrackMenu use this to keep ringtones off devices without a
	 * phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telman == null) || (telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Maps a cache file name to a path through the cache service; false when the service is
	 * unbound or the name is null or empty.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * When the service's playlist does not match the current one but is the same playlist as the
	 * new one, the service's current track is carried over: its index is kept if it still points
	 * at the service's current item, otherwise the track is searched for in the new list by item
	 * and then by URI. If the service's playlist is an unrelated one, the method returns without
	 * touching the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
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

	/**
	 * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED drives the
	 * buttons, progress and blinking; POSITION_CHANGED sets the seek bar and time;
	 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			//
			if (!isServiceTrackPlaying()) {
				return;
			}
			if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
				// set play button and progress display based on this state
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayerButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayerButtons(false);
						stopBlinking();
						// A stopped player clears the title unless the title already says there is
						// no track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayerButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayerButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so each row's indicator follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition;
				String temp;
				if (seekBar != null) {
					seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					temp = TimeFormatter.format(seekPosition);
					setTimeText(temp);
				} else {
					seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					temp = TimeFormatter.format(seekPosition);
					setTimeText(temp);
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. While stopped, with a title other than
				// no-track on show, the title is blanked instead of taking the new text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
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

	/**
	 * Receives the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the
	 * manager's current playlist; PLAYLIST_NOT_LOADED starts an expansion; ERROR hides the refresh
	 * progress only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the old
				// playlist; a service without a playlist counts as bound too.
				boolean bound = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Radio68988_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					// A loaded playlist is written back to the file; the expanded branch skips
					// this because the EXPAND request already asked the manager to save.
					savePlaylistToFile();
					if (bound) {
						// If bound to the same playlist, update the service's playlist too
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// A paused player resumes the blinking time text on the freshly adopted
					// playlist.
					if (audioService != null && isServiceTrackPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			} else if ("com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingSamePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio68988_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					if (playingSamePlaylist) {
						// If bound to the same playlist, update the service's playlist too
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshButton();
			} else if ("com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.broadcast.ERROR".equals(action)) {
				String code = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
				if (code != null) {
					// valueOf throws on a status string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(code);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshButton();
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
		}
	}

	/**
	 * False for a null URL or for the URL that last failed. For example, after the fetch for URL X
	 * fails, the next info request for X shows empty info without fetching.
	 */
	private boolean isNewTrackHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Built once per managed dialog; OK and cancel both clear showingTrackInfo so a saved
			// state does not reopen it.
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_GET_TRACK_INFO:
				return getTrackInfoProgress();
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the title, falling back to the no-title string, then shows each of the artist,
		// album, year, server and description sections with its heading and line only when its
		// text is non-empty.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String value = trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title);
					titleView.setText(value);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
						if (scrollView != null) {
							// Posted so the scroll runs after layout, when the content height is
							// known; only the description section restores the saved offset.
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
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Live streams are fetched with StreamInfoTask unless their URL failed last time, in
			// which case empty info is shown at once. Other items use a metadata callback, reading
			// assets from the playlist folder and anything else with RemoteInfoTask.
			final AudioItem selectedItem = trackInfoItem;
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					if (isNewTrackHtml(selectedItem.uri)) {
						trackInfoItem = selectedItem;
						StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
							@Override
							public void onLoaded(TrackMetadata2 info) {
								showTrackInfo(selectedItem, info);
							}

							@Override
							public void onError(String url, int code) {
								// Only HTTP and bad-HTML failures record the URL, so other errors
								// allow a retry on the next request.
								if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
									lastBadHtml = url;
								}
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{selectedItem.uri});
						return;
					}
					showTrackInfo(selectedItem, TrackMetadata2.getEmptyStreamInfo());
					return;
				}
				trackInfoItem = selectedItem;
				MetadataCallback listener = new MetadataCallback() {
					@Override
					public void onMetadata(TrackMetadata metadata) {
						infoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
						trackInfoTitle = selectedItem.title;
						trackInfoArtist = metadata != null ? metadata.artist : "";
						trackInfoAlbum = metadata != null ? metadata.album : "";
						trackInfoYear = metadata != null ? metadata.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = selectedItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
					}
				};
				if (selectedItem.isAsset()) {
					MetadataLoadTask task = new MetadataLoadTask(listener);
					infoTask = task;
					try {
						String path = selectedItem.uri;
						String basePath = playlist != null ? playlist.folder : null;
						// Asset paths are relative to the playlist folder: folder "audio" with URI
						// "a.mp3" opens "audio/a.mp3".
						if (basePath != null && !"".equals(basePath)) {
							path = basePath + "/" + path;
						}
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException ioe) {
						ioe.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GET_TRACK_INFO);
									showTrackInfo(selectedItem, null);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(listener);
				infoTask = task;
				task.execute(new String[]{selectedItem.uri});
				return;
			}
			// With no item to query, the progress dialog is removed and the failure is only logged
			// to analytics.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				});
			}
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void updateRefreshButton() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Scans the playlist and brings the audio cache status of each track up to date.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio68988 radio;

		@Override
		protected void onPostExecute(Object o) {
			// The list is redrawn only for a result that reports a change and a task that was not
			// cancelled.
			Boolean refreshList = (Boolean) o;
			if (!isCancelled() && refreshList && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Reads the activity's fields from the background thread. With a service connected, every
		 * cached track's flag is reconciled with its file, QUEUED items are queued again, PLAYING
		 * and STREAMING entries that are no longer current become STOPPED, and the current item
		 * gets STREAMING, PLAYING or PAUSED from the service. Without a service only the file
		 * reconciliation runs. The Boolean result says whether anything changed.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			Playlist currentPlaylist = radio.playlist;
			AudioService currentService = radio.audioService;
			boolean refreshCacheList = false;
			if (currentPlaylist != null && radio.audioCacheService != null) {
				String storageState = Environment.getExternalStorageState();
				boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (currentService != null) {
					// Connected to a service
					boolean trackIsCurrent = currentPlaylist.isSamePlaylist(currentService.getPlaylist());
					// When the service holds another playlist, the empty item is compared instead,
					// so no row counts as current.
					AudioItem currentItem = trackIsCurrent ? currentService.getCurrentItem() : AudioItem.empty();
					int trackCount = currentPlaylist.size();
					// Checking isCancelled on each pass lets onStop end the scan between tracks.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uniqueId = audioItem.uri;
							boolean audioItemIsCurrent = audioItem.isSameAs(currentItem);
							if (radio.audioCacheService.hasItem(uniqueId)) {
								CacheItem item = radio.audioCacheService.getCacheItem(uniqueId);
								if (item.cached) {
									// A cached flag survives only while storage is readable and the
									// file exists. A DOWNLOADED entry is promoted to cached under
									// the same test, or else reset to NONE.
									if (!(storageReadable && radio.cachedFileExists(item.fileName))) {
										radio.audioCacheService.setItemCached(uniqueId, false);
										refreshCacheList = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && radio.cachedFileExists(item.fileName)) {
										radio.audioCacheService.setItemCached(uniqueId, true);
									} else {
										radio.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheState.NONE);
									}
									refreshCacheList = true;
								}
								CacheItem.CacheState status = item.state;
								// Queued downloads are queued again while downloadAllowed, for playable
								// non-live items only.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										radio.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!trackIsCurrent || !audioItemIsCurrent)) {
									// The track is no longer playing
									radio.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheState.STOPPED);
									refreshCacheList = true;
								}
							}
							if (trackIsCurrent && audioItemIsCurrent) {
								CacheItem.CacheState newState;
								if (currentService.isPlaying()) {
									if (currentService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A stopped, non-paused service leaves the current row's state
									// as it is.
									if (!currentService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								radio.audioCacheService.setItemStatus(uniqueId, newState);
								refreshCacheList = true;
							}
						}
					}
				} else {
					int trackCount = currentPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uniqueId = audioItem.uri;
							if (radio.audioCacheService.hasItem(uniqueId)) {
								CacheItem item = radio.audioCacheService.getCacheItem(uniqueId);
								if (item.cached) {
									if (storageReadable && radio.cachedFileExists(item.fileName)) {
										continue;
									}
									radio.audioCacheService.setItemCached(uniqueId, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && radio.cachedFileExists(item.fileName)) {
										radio.audioCacheService.setItemCached(uniqueId, true);
									} else {
										radio.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheState.NONE);
									}
								}
								refreshCacheList = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService cacheService = radio.audioCacheService;
			}
			return Boolean.valueOf(refreshCacheList);
		}
	}

	/**
	 * Publishes this playlist as the manager's current one before the SAVE request, because the
	 * manager writes out whatever it holds; the filename matches the one loadPlaylist reads.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.action.SAVE",
				null,
				this,
				Radio68988_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68988_playlist.json");
		Radio68988_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reuses one Toast so a quick run of messages replaces the text rather than queueing several
	 * toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground, and
	 * marks the instance as not retained.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the open dialog; otherwise the last stored value is
		// kept in the field and not written.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		//
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		//
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set only when the system retains the instance across a configuration change; onPause
		// clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable playlists, re-reads the manager's stored status: EXPANDED triggers a new
	 * expansion and SAVED a load with a one-day limit; any other status starts nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		//
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio68988_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
			}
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

	@Override
	protected void onDestroy() {
		// Cancelling with interrupt stops a pending fetch from posting dialogs after the activity
		// is gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True whenever the connected service holds the same playlist as this screen, whether or not
	 * anything is playing; most UI updates are gated on it.
	 */
	private boolean isServiceTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * On connection the controls are refreshed, and then either the service's playlist replaces
	 * the local one, when both are the same playlist and the service's is non-empty, or the local
	 * playlist is given to a service that has none. Pending autoplay then runs, with an explicit
	 * track taking precedence over playing track 0.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;
			//
			refreshPlaybackUi();
			if (audioService != null && isServiceTrackPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			//
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Sharing the service's instance keeps the current index and playback
						// state the same on both sides.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible while paused; stopBlinking stops
	 * it and makes the text visible again.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeBlinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms while the service is playing, through the seek bar when present
	 * and otherwise through the time view, so the loop ends by itself once playback stops. onStop
	 * removes it from the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int position;

				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * On connection it selects the cache file, requests the per-screen cache load, and starts a
	 * CacheSyncTask bound to this activity to reconcile the list.
	 */
	private class AudioCacheServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			//
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio68988_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.radio = Radio68988.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			loadTask = null;
		}
	}

	private AudioCacheServiceConnection cacheConnection = new AudioCacheServiceConnection();

	/**
	 * Reads the player type preference, binds AudioService with the START action and player type 3
	 * unless a binding exists or is in progress, binds the cache service, and registers the three
	 * receivers. Each receiver is null-checked, so registration happens once per start and stop
	 * cycle.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		//
		playbackSource = PodcastPreferences.getPlayerType(this);
		//
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			//
			Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		//
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68988.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		//
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is still saving or expanding, cancels the
	 * cache scan, unbinds both services, unregisters the receivers, drops cached views and stops
	 * progress ticking, blinking and refresh progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio68988_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		//
		trackTitleView = null;
		seekBar = null;
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		stopBlinking();
		//
		hideRefreshButton();
	}

	/**
	 * Share is forced into the action bar with its icon when enabled and removed otherwise.
	 * Refresh is kept only when needRefreshAction is set, and progress requested earlier is
	 * replayed onto it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		//
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// Always show Share as an action in the Action Bar
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		// Handle item selection
		boolean result;
		switch (aItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				refreshPlaylist();
				//
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio68988");
				Analytics.trackEvent("Radio", "Refresh", null);
				result = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			// Text comes from the service's now-playing text (ignoring the no-track string) plus
			// the URI for remote items, or else from the playlist's current item; if both give
			// nothing, the app name is used.
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String serviceText = audioService.getNowPlayingText();
					if (serviceText != null && serviceText.length() > 0
							&& !serviceText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, serviceText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameRes));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				result = true;
				break;
			// The shuffle entries leave result false, so the superclass also receives the
			// selection after the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			default:
				result = false;
				break;
		}
		if (!result) {
			return super.onOptionsItemSelected(aItem);
		}
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);
	}

	/**
	 * A color of -1 means no swatch color, so the controls keep their background; the text color
	 * is passed on, where -1 triggers the theme lookup.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onTrackClick(final int position) {
		// Negative positions are ignored; any other position plays like the context menu's play
		// entry.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio68988");
	}

	/**
	 * The group ids here are the cases in onContextItemSelected, and the item id is the track
	 * position. The ringtone entry is offered only where hasTelephony() is true, and the
	 * track-info entry only for a non-null item.
	 */
	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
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

}
