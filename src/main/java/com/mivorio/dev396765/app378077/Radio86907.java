/*
 * An activity that shows a list of stations or tracks and controls playback through a bound audio
 * service and a bound cache service. It builds its playlist from string-array resources. When
 * those arrays mark the list as expandable, it instead has a separate playlist manager service
 * load, expand and save the list as JSON; that service answers with local broadcasts handled by
 * PlaylistManagerReceiver. The playlist is shared with the audio service and the list adapter, and
 * AudioServiceReceiver updates the title, time text and play/pause buttons from the service's
 * broadcasts. Bindings and receivers are set up in onStart and torn down in onStop. Context-menu
 * actions lead to permission flows, cache downloads or track-info dialogs.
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
 * The activity is its own button listener and also receives the adapter's track-click and
 * track-menu callbacks, which is why refreshAdapter passes `this` to AudioListAdapter three times.
 */
public class Radio86907 extends MivorioActivity implements View.OnClickListener,
    AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	/**
	 * Name of the shared preferences file behind getAudioPreferences, which stores only the
	 * shuffle and repeat modes. The list scroll index, playback state and current track go to the
	 * activity-private getPreferences file instead.
	 */
	private static final String STATE_PREFERENCE_FILE_NAME = "com.mivorio.dev396765.app378077.AudioActivity";
	/**
	 * Keys written together by saveListPosition. Only the list index is read back here, by
	 * refreshAdapter, to restore the scroll position.
	 */
	private static final String STATE_LIST_INDEX = "listIndex";
	private static final String STATE_PLAYER_STATE = "playerState";
	private static final String STATE_CURRENT_TRACK = "currentTrack";
	/**
	 * Shuffle and repeat modes are stored as enum name() strings, and getShuffleMode turns them
	 * back with ShuffleMode.valueOf.
	 */
	private static final String STATE_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String STATE_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Request code for the system write-settings screen started in requestWriteSettingsPermission;
	 * onActivityResult matches it to resume the pending ringtone-type request.
	 */
	private static final int REQUEST_CHANGE_SETTINGS = 50;

	// Player type the audio service uses for this radio activity
	private static final int RADIO_PLAYER_TYPE = 3;

	/**
	 * JSON file name sent as the FILENAME extra with every load, save and expand request to the
	 * playlist manager, and also in the reload intent attached to a cached-play download.
	 */
	private final static String PLAYLIST_FILE_NAME = "Radio86907_playlist.json";
	/**
	 * Actions of the intents started on Radio86907_PlaylistManager by loadPlaylist, savePlaylist
	 * and refreshPlaylist.
	 */
	private final static String ACTION_LOAD_PLAYLIST = "com.mivorio.dev396765.app378077.Radio86907.PlaylistManager.action.LOAD";
	private final static String ACTION_SAVE_PLAYLIST = "com.mivorio.dev396765.app378077.Radio86907.PlaylistManager.action.SAVE";
	private final static String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev396765.app378077.Radio86907.PlaylistManager.action.EXPAND";

	/**
	 * Broadcast actions from the playlist manager. onStart registers PlaylistManagerReceiver for
	 * all five through the local broadcast manager, so they are only heard between onStart and
	 * onStop.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio86907.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio86907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio86907.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio86907.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = "com.mivorio.dev396765.app378077.Radio86907.PlaylistManager.broadcast.ERROR";

	/**
	 * Action of the play intent that the "play cached" menu item wraps in a PendingIntent, so the
	 * audio service can start the track once the cache download finishes.
	 */
	private static final String PLAYLIST_PLAY_ACTION = "com.mivorio.dev396765.app378077.audio.action.PLAY";

	/**
	 * Path given to every PlaylistBuilder here, so playlists built in onCreate and in
	 * refreshPlaylist share one identity.
	 */
	private static final String PLAYLIST_BUILDER_ID = "Radio86907/radio_playlist_378077_396765_86907";
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate to restore the track-info
	 * dialog, the refresh progress state, the expandable flag and the status text.
	 */
	private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Holds the last stream URL whose info request failed. isNewTrackInfo compares against it so
	 * the same URL is not requested again.
	 */
	private static final String SAVED_STATE_LAST_BAD_7 = "LastBad7Html";
	/**
	 * Despite its name, this key holds the pending AudioItem as a Parcelable, not a boolean; a
	 * non-null value on restore means a track-info load was in progress.
	 */
	private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_STATE_STATUS_TEXT = "StatusText";

	/**
	 * Groups 1 to 3 double as the permission request codes. onContextItemSelected matches the
	 * other group numbers as literals.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;

	private static boolean featureEnabled = true;
	/**
	 * Shared helper that isParentReachable asks whether the parent activity can be reached.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	/**
	 * -1 means the app name resource has not been resolved yet; onCreate resolves it once, and the
	 * share actions use it as the fallback text.
	 */
	int appNameResId = -1;

	/**
	 * Last swatch colour from onToolbarSwatchReady, also painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Mirrors whatever setTrackTitle last shown. It is saved across recreation, and the Stopped
	 * and now-playing handlers use it to tell the no_track placeholder from a real title.
	 */
	private String statusText;

	/**
	 * Permission request in flight: the code (1 ringtone, 2 notification, 3 alarm) and the list
	 * position it applies to. Both are -1 when nothing is pending. They are set before any
	 * permission dialog and cleared on deny, cancel or completion, so onActivityResult can resume
	 * the right request after the settings screen returns.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackPosition = -1;

	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so rapid mode changes replace the message on screen instead
	 * of queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Tint for the control icons and text; applyToolbarColors overwrites this default with the
	 * theme's primary colour or a swatch colour.
	 */
	private int themeColor = 0xdfffffff;
	private int themeAccentColor = 0xdfffffff;

	/**
	 * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills it from the
	 * trackInfo fields, and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 should be showing; the OK button and cancel clear it. It is saved so
	 * that, after recreation, onCreate loads the playlist with no age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the description area. It is captured on save and reapplied in
	 * onPrepareDialog; each new info result resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Background task fetching info for pendingItem. Cancelling the progress dialog or destroying
	 * the activity cancels it; each success or failure path sets it back to null.
	 */
	TrackInfoTask2 trackLoader;
	/**
	 * Written from the stream-info error callback and read by isNewTrackInfo; volatile makes the
	 * latest write visible to whichever thread reads it.
	 */
	volatile String lastBad7Html;
	/**
	 * Item whose info dialog 3 is loading. onPrepareDialog for dialog 3 starts the load from it,
	 * and it is saved as a Parcelable so the load can resume after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Result of Playlist.isExpandable over the track types and files arrays. When true, the
	 * playlist comes from the manager service rather than being built directly, onStop saves it
	 * and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean startPlaybackPending;
	private boolean retainedInstance;
	private LocalBroadcastManager localBroadcastManager;
	private TrackInfoTask loader;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Refresh action in the options menu, whose action view is expanded to show progress. It is
	 * null before the menu exists or when the refresh action was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before refreshMenuItem existed, so onCreateOptionsMenu can
	 * replay it; hideRefreshProgress clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * audioServiceBound becomes true once onServiceConnected runs. bindRequested is true from
	 * bindService until onStop. Together they stop onStart from binding twice, and onStop unbinds
	 * if either is set, covering a bind that has not connected yet.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;
	/**
	 * Service instance taken from the binder's serviceRef on connect and cleared in onDestroy.
	 * Every use checks it for null.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
			refreshPlayerState();
			if (audioService != null) {
				if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist simply takes ours, with autoplay turned off so
				// nothing starts on its own.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A track requested by the launching intent wins over startPlaybackPending. It is
				// reset to -1 so it plays only once, even if the service reconnects.
				if (autoPlayTrack >= 0) {
					startTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else {
					if (startPlaybackPending) {
						startTrack(0);
						startPlaybackPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private SeekBar seekBar;
	private Playlist playlist;
	/**
	 * On connect the cache service is pointed at its current file and asked to load this
	 * activity's cache file. Then a CacheSyncTask reconciles the playlist's cache states against
	 * the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio86907_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio86907.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			loader = null;
		}
	};
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private TextView timeCurrentView;
	/**
	 * Switches for the per-track context menu and its handlers. With these values,
	 * onCreateTrackMenu adds only the track-info and share entries, and the ringtone, notification
	 * and alarm groups do nothing even if selected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;

	/**
	 * Runs while playback is paused and alternates the time text between visible and invisible.
	 * With statusTextVisible starting false, the first tick hides the text and the next one shows
	 * it. onStop and the Playing, Preparing and Stopped handlers stop it and force the text
	 * visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (statusTextVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				statusTextVisible = !statusTextVisible;
			}
		}
	});

	private boolean statusTextVisible = false;
	/**
	 * Created during construction on the main thread, so loader callbacks post their dialog
	 * changes through it to run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Polls the service for the playback position and shows it formatted, or "0:00" when the
	 * service reports -1. It reposts itself every 1000 ms only while the service is playing, so
	 * pausing or stopping ends the loop. refreshPlayerState removes any pending copy before
	 * starting a new one so only one loop runs.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					String timeText = TimeFormatter.format(pos);
					setTimeText(timeText);
				} else {
					seekBar.setProgress(pos);
					String timeText = "0:00";
					setTimeText(timeText);
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				int pos = audioService.getPosition();
				if (pos != -1) {
					String timeText = TimeFormatter.format(pos);
					setTimeText(timeText);
				} else {
					String timeText = "0:00";
					setTimeText(timeText);
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};
	private CacheSyncTask cacheTask;
	private TextView trackTitleView;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none.
	 * onServiceConnected or refreshAdapter consumes it, whichever has both the service and the
	 * playlist first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Changing the ringtone type needs WRITE_SETTINGS. From API 23 this is a special grant checked
	 * with Settings.System.canWrite; earlier versions grant it at install, so the check returns
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (Settings.System.canWrite(this));
		}
		return true;
	}

	/**
	 * Second stage of setting a ringtone type, entered once write-settings access exists. The
	 * request code doubles as the storage permission request code, so onRequestPermissionsResult
	 * maps 1, 2 or 3 back to the sound type. If storage access is already granted, the type is
	 * applied at once and the pending state cleared.
	 */
	private void checkStorageAndSetTrack(int requestCode, int trackPosition) {
		pendingPermissionRequest = requestCode;
		pendingTrackPosition = trackPosition;
		if (ContextCompat.checkSelfPermission(this,
		    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
				    getString(R.string.file_save_permission_request),
				    new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
						    // Only the positive button goes on to the system permission request;
						    // the negative button and any other button drop the pending request.
						    switch (which) {
						    case DialogInterface.BUTTON_POSITIVE:
							    ActivityCompat.requestPermissions(Radio86907.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
							    break;
						    case DialogInterface.BUTTON_NEGATIVE:
							    pendingPermissionRequest = -1;
							    pendingTrackPosition = -1;
							    break;
						    default:
							    pendingPermissionRequest = -1;
							    pendingTrackPosition = -1;
						    }
					    }
				    }, new DialogInterface.OnCancelListener() {
					    @Override
					    public void onCancel(DialogInterface dialog) {
						    pendingPermissionRequest = -1;
						    pendingTrackPosition = -1;
					    }
				    });
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
				    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				    requestCode);
			}
		} else {
			// Codes 1, 2 and 3 select ringtone, notification and alarm. Any other code applies
			// nothing but still clears the pending state.
			switch (requestCode) {
			case 1:
				setItemAsMediaType(trackPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsMediaType(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsMediaType(trackPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Returns "radio_event": the lowercased "radio" followed by "_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * For example, title "Song", album "A" and year "1999" give "Song (A, 1999)". A shareable URI is
	 * appended after a space. Without a title, the URI alone is used. A non-empty result is wrapped
	 * in the listening_to string; otherwise the result is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				nowPlayingText = item.title;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				// Present fields are joined in the fixed order album, artist, year with ", "
				// between them. For example, only artist "B" and year "2001" give "Song (B,
				// 2001)", and a year alone gives "Song (1999)".
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += item.album;
						if (hasArtist) {
							nowPlayingText += ", " + item.artist;
							if (hasYear)
								nowPlayingText += ", " + item.year;
						} else if (hasYear)
							nowPlayingText += ", " + item.year;
					} else if (hasArtist) {
						nowPlayingText += item.artist;
						if (hasYear)
							nowPlayingText += ", " + item.year;
					} else if (hasYear) {
						nowPlayingText += item.year;
					}
					nowPlayingText += ")";
				}
				// The URI is appended only for remote items, so a local item's text carries the
				// title and details alone.
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * False when the cache service is not bound or the name is empty. Otherwise the file is
	 * checked at the path the cache service maps the name to.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHANGE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
					checkStorageAndSetTrack(pendingPermissionRequest, pendingTrackPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this playlist to the service before starting it, so the service plays
			// this list even if it held another. It resumes at the playlist's current index, or 0
			// when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER_TYPE;
					Intent service = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					service
							.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					service
							.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
					startService(service);
					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio86907");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(service);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(service);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, it moves to the previous or next track
				// itself. Otherwise only the local playlist's index moves, and the list is redrawn
				// to show the new selection without starting playback.
				if (isPlaylistPlaying()) {
					Intent service = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(service);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent service = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(service);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE. setShuffleMode updates both playlists
				// and stores the choice.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or mode
				// counts as OFF, so the first tap always selects ONE_TRACK.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateTrackMenu uses the track index as each item's id and the action as its group, so
		// pos is the list position and the group id picks the handler. Ids of -1 go straight to
		// the superclass.
		int pos = item.getItemId();
		if (pos != -1) {
			int id = item.getGroupId();
			switch (id) {
			// The ringtone, notification and alarm groups each need write-settings access first,
			// then storage access. Either permission flow records the code and position so the
			// action resumes when the grant comes back.
			case MENU_GROUP_RINGTONE: // ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStorageAndSetTrack(1, pos);
					} else {
						requestWriteSettingsPermission(1, pos);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION: // notification
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStorageAndSetTrack(2, pos);
					} else {
						requestWriteSettingsPermission(2, pos);
					}
				}
				break;
			case MENU_GROUP_ALARM: // alarm
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStorageAndSetTrack(3, pos);
					} else {
						requestWriteSettingsPermission(3, pos);
					}
				}
				break;
			case MENU_GROUP_SHARE: // share
				// Shares the item's now-playing text, or the listening_to text with the app name
				// when the item yields nothing. A missing item or playlist shows an error toast
				// and shares nothing.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(pos);
						if (shareItem != null) {
							String nowPlayingText = buildNowPlayingText(shareItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Stores the item and opens progress dialog 3; onPrepareDialog for that dialog starts
			// the actual load.
			case MENU_GROUP_TRACK_INFO: // track info
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(pos);
					if (item1 != null) {
						item1.type.isLiveStream();
						pendingItem = item1;
						showDialog(3);
					}
				}
				break;
			// Only for downloadable, non-live items. A play intent for this track, carrying the
			// playlist id, manager prefix and a PendingIntent that reloads the playlist file, is
			// wrapped in a PendingIntent and handed to the download so playback starts when the
			// file is cached. Distinct request codes from IdGenerator keep these PendingIntents
			// from replacing one another.
			case 11: // play cached
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(pos);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item1.title;
						Intent playIntent = new Intent(PLAYLIST_PLAY_ACTION, null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", pos);
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
								Radio86907_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
						}
						Intent loadIntent = Radio86907_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// Without a PendingIntent there is nothing to start after the download, so
						// the action stops here with an error toast.
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// Uses the bound cache service when available. Otherwise a DOWNLOAD intent
						// with autoplay starts the cache service directly.
						AudioCacheService cache = audioCacheService;
						if (cache != null) {
							cache.download(item1.uri, false, true, autoplayIntent);
						} else {
							Intent service = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item1.uri);
							service.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
							service.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(service);
						}
						buildEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio86907");
					}
				}
				break;
			// Queues a plain download with no autoplay, through the bound service or by starting
			// the service with autoplay false.
			case 12: // download
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(pos);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
						AudioCacheService cache = audioCacheService;
						if (cache != null) {
							cache.queueDownload(item1.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item1.uri);
							intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling works only through the bound cache service; when it is not bound, nothing
			// happens.
			case 13: // cancel download
				if (playlist != null) {
					AudioCacheService cache = audioCacheService;
					if (cache != null) {
						AudioItem item1 = playlist.getItem(pos);
						if (item1 != null) {
							cache.cancelDownload(item1.uri);
						}
					}
				}
				break;
			// Both play entries take the same path as a tap on the row.
			case 14: // play file
			case 15: // play cached file
				startTrack(pos);
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio86907");
				break;
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track, so a menu on another row cannot pause unrelated playback.
			case 16: // pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(pos)) {
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);
					Intent service = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(service);
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(pos)) {
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);
					Intent service = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(service);
				}
				break;
			// Resetting progress on the track currently loaded in the service first releases its
			// player, so playback cannot carry on from the old position; any other row only has
			// its stored progress set to 0. The list is redrawn only when something was reset.
			case 18: // set progress = 0
				boolean updateList = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(pos)) {
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(pos), 0);
						}
						updateList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(pos), 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound service, or by starting the cache service
			// with a DELETE intent.
			case 19: // delete cached file for item
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(pos);
					if (item1 != null) {
						AudioCacheService cache = audioCacheService;
						if (cache != null) {
							cache.deleteCached(item1.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item1.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio86907_activity_title);
		ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.radio_controls);
			// NO_ID makes the inflated root keep its own layout id, which onToolbarSwatchReady
			// looks up as music_controls.
			controlsView.setInflatedId(View.NO_ID);
			View musicControls = controlsView.inflate();
			if (musicControls == null) {
				controlsView.setVisibility(View.GONE);
			}
		}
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
			// A dialog that was showing or still loading on save counts as track info in use,
			// which later lifts the playlist age limit.
			gettingTrackInfo = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString(SAVED_STATE_LAST_BAD_7);
			pendingItem = savedInstanceState
					.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState
					.getString(SAVED_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(SAVED_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(SAVED_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(SAVED_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState
					.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE);
		} else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;
		// If the manager is busy, its result arrives by broadcast once onStart registers the
		// receiver, so no new request is sent.
		if (!Radio86907_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio86907_track_types,
					R.array.Radio86907_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, is the normal maximum age passed
				// with the load request.
				long age = 24 * 60 * 60 * 1000L;
				// A pending or visible track info request loads the playlist without age limit
				if (showingTrackInfo || gettingTrackInfo) {
					age = 0;
				}
				loadPlaylist(age);
			} else {
				// Non-expandable lists are built directly from the four resource arrays, with
				// repeat OFF, the stored shuffle mode, and the class name as id so isSamePlaylist
				// can recognise them later.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = PLAYLIST_BUILDER_ID;
				Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, R.array.Radio86907_track_files,
						R.array.Radio86907_track_titles,
						R.array.Radio86907_track_descriptions,
						R.array.Radio86907_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();

				refreshAdapter();
			}
		} else {
			// Saved state already carries the expandable and refresh flags, so they are recomputed
			// only on a fresh start; a running expansion shows its progress straight away.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio86907_track_types,
						R.array.Radio86907_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio86907_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to use the theme's primary colour until a swatch arrives.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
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
				})
				.create();
			break;
		case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackLoader != null) {
							trackLoader.cancel(true);
							trackLoader = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);
	}

	@Override
	protected void onDestroy() {
		if (trackLoader != null) {
			trackLoader.cancel(true);
			trackLoader = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			{
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(currentItem);
				}
				if (nowPlayingText.length() == 0) {
					String appName = AppInfo.getAppName(this, appNameResId);
					nowPlayingText = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent service = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(service);
			}
			break;
		// The list position is saved first so refreshAdapter can scroll back to it when the
		// expanded playlist arrives.
		case R.id.refresh:
			saveListPosition();
			refreshPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio86907");
			Analytics.trackEvent("Radio", "Refresh", null);
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		default:
			handled = false;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			if (!handled)
				return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				View view = trackInfoView;
				TextView titleTextView = (TextView)view.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or missing title shows the track_has_no_title text instead of a
					// blank line.
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = view.findViewById(R.id.artist_heading);
				View line = view.findViewById(R.id.artist_line);
				TextView textView = (TextView) view.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = view.findViewById(R.id.album_heading);
				line = view.findViewById(R.id.album_line);
				textView = (TextView) view.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = view.findViewById(R.id.year_heading);
				line = view.findViewById(R.id.year_line);
				textView = (TextView) view.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = view.findViewById(R.id.shoutcast_heading);
				line = view.findViewById(R.id.shoutcast_line);
				textView = (TextView) view.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = view.findViewById(R.id.description_heading);
				line = view.findViewById(R.id.description_line);
				textView = (TextView) view.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description has been laid
						// out; scrolling at once could clamp to a shorter old height.
						final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item1 = pendingItem;
			if (item1 != null) {
				// Live streams fetch server info unless their URL is the last one that failed. A
				// URL that failed before goes straight to an info dialog with no server details.
				if (item1.type.isLiveStream()) {
					String url = item1.uri;
					if (isNewTrackInfo(url)) {
						pendingItem = item1;
						StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
							@Override
							public void onLoaded(TrackMetadata2 info) {
								showTrackInfo(item1, info);
							}

							@Override
							public void onError(String url, int code) {
								// HTTP and bad-HTML failures record the URL, so the next request
								// for it skips the fetch.
								if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
									lastBad7Html = url;
								}
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackLoader = streamTask;
						streamTask.execute(url);
						return;
					}
					showTrackInfo(item1, TrackMetadata2.getEmptyStreamInfo());
					return;
				}
				pendingItem = item1;
				// Titles fall back to the item's own title when the metadata has none. Dialog
				// changes are posted to the handler so they happen on the main thread.
				MetadataCallback callback = new MetadataCallback() {
					@Override
					public void onMetadata(final TrackMetadata metadata) {
						trackLoader = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ? metadata.title : item1.title;
									trackInfoAlbum = metadata.album;
									trackInfoArtist = metadata.artist;
									trackInfoYear = metadata.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item1.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				// Asset paths are prefixed with the playlist folder when one is set; folder "a"
				// and uri "b.mp3" open "a/b.mp3". If the asset cannot be opened, the load state is
				// cleared and the progress dialog removed.
				if (item1.isAsset()) {
					MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
					trackLoader = metadataTask;
					try {
						String path = item1.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							path = folder + "/" + path;
						}
						AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
						metadataTask.execute(fileDescriptor);
					} catch (IOException e) {
						e.printStackTrace();
						trackLoader = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
					}
					return;
				}
				// Any other item has its metadata read from its URI by a remote task.
				RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				trackLoader = remoteTask;
				remoteTask.execute(item1.uri);
			} else {
				// With no item to load, the progress dialog is removed and the failure is logged
				// as an analytics event.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsMediaType(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsMediaType(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsMediaType(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio86907_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			AudioItem item = pendingItem;
			outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, item);
		}
		outState.putString(SAVED_STATE_LAST_BAD_7, lastBad7Html);
		outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView;
			view = view.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			Intent service = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this,
					AudioService.class);
			service.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			// The flag takes bindService's return value, so a failed bind stays false and is tried
			// again on the next onStart.
			cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlayerState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio86907_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioServiceBound || bindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(positionUpdater);
		}
		hideRefreshProgress();
		// onServiceConnected starts the blink again while paused.
		if (blinker != null) {
			blinker.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasPhoneService()) {
					menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(MENU_GROUP_NOTIFICATION, index, Menu.NONE,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(MENU_GROUP_ALARM, index, Menu.NONE,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(MENU_GROUP_SHARE, index, Menu.NONE,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int index) {
		if (index < 0)
			return;
		startTrack(index);
		buildEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio86907");
	}

	/**
	 * -1 selects the theme's primary colour, and if the theme attribute does not resolve, the
	 * previous themeColor is kept. The play, pause and stop icons are tinted with SRC_IN, which
	 * keeps their shape but replaces their colour, and the title and time text take the same
	 * colour.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, theme));
				themeColor = color;
			}
		}
		else {
			themeColor = color;
		}
		themeAccentColor = themeColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			themeAccentColor = ThemeUtils.getAccentColor(
				ThemeUtils.getThemeStyle(this, theme), themeColor);
		}
		ImageView imageview = (ImageView)findViewById(R.id.play);
		if (imageview != null) {
			imageview.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageview = (ImageView)findViewById(R.id.pause);
		if (imageview != null) {
			imageview.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageview = (ImageView)findViewById(R.id.stop);
		if (imageview != null) {
			imageview.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as none.
		boolean hasPhoneService = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhoneService;
	}

	/**
	 * Collapses the refresh progress and drops any request waiting for the menu.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * False for a null URL or for the URL that last failed.
	 */
	private boolean isNewTrackInfo(String url) {
		return url != null && !url.equals(lastBad7Html);
	}

	/**
	 * True whenever the service holds this playlist, whatever its playback state; callers check
	 * playing or paused separately.
	 */
	private boolean isPlaylistPlaying() {
		boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlaying;
	}

	/**
	 * onCreate passes one day or 0, and onRestart one day. The manager answers with a loaded,
	 * not-loaded or error broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent service = new Intent(ACTION_LOAD_PLAYLIST, null, this,
				Radio86907_PlaylistManager.class);
		service.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		service.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(service);
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, then scrolls to the saved
	 * index (default 0). A pending autoplay starts only if the service is stopped, or paused on
	 * another playlist. Without a connected service the request stays pending for
	 * onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio86907));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(STATE_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						startTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (startPlaybackPending) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						startTrack(0);
					}
				}
				else {
					// Nothing was pending, so the pending flag is left as it is.
					return;
				}
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * Hands the manager a playlist with this activity's path, id and modes but no tracks, plus the
	 * resource ids of the four arrays. The manager expands the list from them and saves it. The
	 * result arrives as an expanded or error broadcast, both of which hide the progress.
	 */
	private void refreshPlaylist() {
		Intent service = new Intent(ACTION_EXPAND_PLAYLIST, null,
				getApplicationContext(), Radio86907_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = PLAYLIST_BUILDER_ID;
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		Radio86907_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		service.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio86907_track_files);
		service.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio86907_track_titles);
		service.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio86907_track_descriptions);
		service.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio86907_track_types);
		service.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		service.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);
		showRefreshProgress();
	}

	/**
	 * Records the request, then offers the system write-settings screen for this package. Its
	 * result comes back through onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
		pendingPermissionRequest = requestCode;
		pendingTrackPosition = trackPosition;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
							startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingTrackPosition = -1;
						break;
					default:
						pendingPermissionRequest = -1;
						pendingTrackPosition = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingTrackPosition = -1;
				}
			}
		);
	}

	/**
	 * The playlist is placed in the manager's shared slot before the save action starts, and the
	 * manager saves whatever it finds there.
	 */
	private void savePlaylist() {
		Intent service = new Intent(ACTION_SAVE_PLAYLIST, null, this,
				Radio86907_PlaylistManager.class);
		service.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Radio86907_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service still holds the activity's previous playlist or the same one,
				// the service's selection is carried into the new list. Otherwise the service is
				// left on its unrelated playlist.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it points at the item actually
					// playing. If not, the playing item is looked up in the new list first as an
					// item, then by URI; a result of -1 leaves the new list's index as it was.
					int servicePosition = servicePlaylist.getCurrentIndex();
					if (servicePosition == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
						AudioItem playerItem = audioService.getCurrentItem();
						if (playerItem != null) {
							servicePosition = newPlaylist.indexOf(playerItem);
							if (servicePosition == -1) {
								servicePosition = newPlaylist.indexOfUri(playerItem.uri);
							}
						} else {
							servicePosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(servicePosition)) {
						newPlaylist.setCurrentIndex(servicePosition);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = RADIO_PLAYER_TYPE;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio86907_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Acts only when the service holds this playlist. The title is set only when trackTitleView is
	 * null, which startTrack arranges so a newly started track updates it. Any queued position
	 * update is removed before the one-second loop is restarted.
	 */
	private void refreshPlayerState() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				String timeText;
				timeText = position != -1 ? TimeFormatter.format(position)
				    : "0:00";
				setTimeText(timeText);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(positionUpdater);
						timeCurrentView.postDelayed(positionUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Requires mounted external storage, a valid index and a non-live item, and a device with
	 * phone service for ringtones. Each failed check shows a toast; otherwise SetRingtoneService
	 * gets the item, the playlist folder and the sound type.
	 */
	private void setItemAsMediaType(int position, int conversionType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position)
				    : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(
						    this,
						    getString(
						        R.string.unable_to_set_live_stream,
						        getSoundTypeName(conversionType)),
						    Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService()
					    && conversionType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
						    R.string.unable_to_set_ringtone_on_wifi,
						    Toast.LENGTH_LONG).show();
						return;
					}

					Intent service = new Intent(this, SetRingtoneService.class);
					service.putExtra(
					    "com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", selectedItem);
					service.putExtra(
					    "com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER",
					    playlist.folder);
					service
					    .putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE",
					        conversionType);
					startService(service);
					return;
				} else {
					Toast.makeText(this,
					    R.string.error_could_not_get_selected_item,
					    Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
				    Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
			    this,
			    getString(R.string.unable_to_set_no_external_storage,
			        getSoundTypeName(conversionType)), Toast.LENGTH_LONG)
			    .show();
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist and commits it, so shuffle and
	 * repeat survive restarts. The toast appears only for non-empty messages; the options menu
	 * passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
	    String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATE_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Only the three RingtoneManager types used here have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int conversionType) {
		switch (conversionType) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + conversionType);
	}

	/**
	 * The local variable shadows the field. The mode goes first to the activity's playlist, then
	 * to whatever playlist the service holds, so both follow the choice even when they differ.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
	    String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATE_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The time view is looked up lazily because onStop drops other view references and the
	 * controls come from an inflated stub.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Records the text in statusText even when the view cannot be found, so the text is still
	 * saved and compared.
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
	 * One listener serves both buttons and tells them apart by `which`. Cancelling with back goes
	 * to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(R.string.ok_button, clickListener)
				.setNegativeButton(R.string.cancel_button, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * When the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
	 * shows it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Empty messages are ignored; others reuse the one Toast.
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
	 * Loader state is cleared at once, and the dialog swap is posted to the handler. Real server
	 * info puts the song title after a blank line; station "S" and song "T" give "S", two line
	 * separators, then "T". Status, listeners, peak, maximum and bitrate each go on their own
	 * line. The empty placeholder, compared by reference, yields just the item title.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
		trackLoader = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String title;
					String shoutcastInfo;
					if (info != null && info != TrackMetadata2.getEmptyStreamInfo()) {
						String s = System.getProperty("line.separator");
						title = info.getSongTitle().length() > 0 ? item.title + s + s + info.getSongTitle() : item.title;
						shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								s +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								s +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								s +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								s +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						title = item.title;
						shoutcastInfo = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
	}

	/**
	 * Selects the index in the playlist, then fetches the item through the adapter; nothing plays
	 * unless both the item and the service exist. The service is given this playlist and a play
	 * intent for the index. Clearing trackTitleView lets refreshPlayerState set the new title, and
	 * the service is bound if it is not yet.
	 */
	private void startTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = RADIO_PLAYER_TYPE;
			audioService.setAutoPlay(false);

			Intent service = new Intent(
					audioService.getPlayAction(), null, this,
			    audioService.getClass());
			service.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
			startService(service);
			trackTitleView = null;
			if (!audioServiceBound) {
				bindRequested = true;
				bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerState();
			}
		}
	}

	/**
	 * Playing counts only when the service holds this playlist, so exactly one of play and pause
	 * is visible, and play shows for any other list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		SharedPreferences prefs = getSharedPreferences(STATE_PREFERENCE_FILE_NAME, MODE_PRIVATE);
		return prefs;
	}

	/**
	 * A stored name wins and must match a ShuffleMode constant, since Enum.valueOf throws
	 * otherwise. Without one, the local playlist's mode is used, then the service's, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String stored = getAudioPreferences().getString(STATE_SHUFFLE_MODE, null);
		Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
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
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
	 * the playlist's playback state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(STATE_LIST_INDEX, firstVisible);
					if (playlist != null) {
						editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Background pass that brings each playlist item's cache record in line with the files on disk
	 * and with the service's playback. It returns true when anything changed, and onPostExecute
	 * then redraws the list. Each loop checks isCancelled, so onStop's cancel ends the pass early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio86907 activity;

		@Override
		protected Object doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			AudioService currentService = activity.audioService;
			boolean changedPlaylist = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				String storageState = Environment.getExternalStorageState();
				// A read-only mount still counts as usable, because the pass only checks whether
				// cached files exist.
				boolean cacheUsable = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (currentService != null) {
					boolean isCurrent = currentPlaylist.isSamePlaylist(currentService.getPlaylist());
					// When the service is on another playlist, a placeholder item stands in;
					// isCurrent is false then, so no row is treated as the playing one.
					AudioItem currentAudioItem = isCurrent ? currentService.getCurrentItem()
							: AudioItem.empty();
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean current = item.isSameAs(currentAudioItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A record marked cached loses the mark when storage is
									// unusable or its file is gone. A DOWNLOADED record without
									// the mark gains it when the file is present, or falls back to
									// NONE.
									if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemCached(uri, false);
										changedPlaylist = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changedPlaylist = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are queued again only when downloads are allowed.
								// PLAYING or STREAMING records that are not the service's current
								// item become STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) && (!isCurrent || !current)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changedPlaylist = true;
								}
							}
							// The service's current item takes its state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused. Any other
							// state leaves the record alone.
							if (isCurrent && current) {
								CacheItem.CacheState playbackState;
								if (currentService.isPlaying()) {
									if (currentService.isStreaming()) {
										playbackState = CacheItem.CacheState.STREAMING;
									} else {
										playbackState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!currentService.isPaused()) {
										continue;
									}
									playbackState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, playbackState);
								changedPlaylist = true;
							}
						}
					}
				} else {
					// With no service, only the cached mark and DOWNLOADED records are reconciled,
					// by the same rules.
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changedPlaylist = true;
							}
						}
					}
				}
			}
			return new Boolean(changedPlaylist);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object param) {
			Boolean changedPlaylist = (Boolean) param;
			// Redraws only for an uncancelled pass that changed something and while the list view
			// still exists.
			if (!isCancelled() && changedPlaylist && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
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

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this playlist, so playback of
			// another list never touches these controls.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				// Preparing shows the new title and the pause button and resets time to 0:00.
				// Stopped resets the position, shows play and clears the title unless it is the
				// no_track text. Playing refreshes from the service. Every state except Paused
				// stops the blink and shows the time; Paused starts the blink.
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null) {
						if (timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null) {
						if (timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlayerState();
					updatePlayPauseButtons(true);
					if (blinker != null) {
						if (timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Redrawn after every state change so each row shows its current playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 and is shown formatted, and also moves the
					// seek bar when one was found.
					int position = intent
							.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setTimeText(timeText);
				} else {
					int position = intent
							.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(position);
					setTimeText(timeText);
				}
			}
			else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows the no_track placeholder. A real text that arrives after
				// playback stopped is blanked unless the title already shows the placeholder.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title.
				String errorString = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
				if (errorString != null) {
					setTrackTitle(errorString);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Loaded and expanded lists are adopted only when the manager has one. They get repeat
			// OFF and the stored shuffle mode, are synced to the service and shown. The service is
			// given the new list again when it had none or had this playlist.
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						wasPlaying = true;
					}
				}
				Playlist.RepeatMode loadRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode loadShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio86907_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadRepeatMode;
					playlist.shuffleMode = loadShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// A freshly loaded list is saved back through the manager; expanded lists are
					// saved by the manager itself, because SAVE_AFTER_EXPANDING was set.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER_TYPE;
					}
					refreshPlayerState();
					// If the adopted list is paused in the service, the blink resumes as it does
					// after a reconnect.
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// When no saved list could be loaded, the list is expanded from the resource
				// arrays instead.
				refreshPlaylist();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						wasPlaying = true;
					}
				}
				Playlist.RepeatMode loadRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode loadShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio86907_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadRepeatMode;
					playlist.shuffleMode = loadShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER_TYPE;
					}
				}
				hideRefreshProgress();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
			} else if (BROADCAST_ERROR.equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
				if (name != null) {
					// The status extra names a PlaylistStatus constant. Only an expansion error
					// hides the refresh progress; load and save errors leave the screen as it is.
					PlaylistStatus state = PlaylistStatus.valueOf(name);
					switch (state) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
