/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending it play, pause, stop, next and previous intents from the buttons and the context menu.
 * The playlist is either built straight from resource arrays or loaded and expanded by
 * Radio119651_PlaylistManager. That manager takes and returns the playlist through its static
 * current-playlist holder and reports back with local broadcasts. Separate local broadcasts from
 * the audio service update the title, elapsed time, progress bar and play/pause buttons. The
 * activity binds the audio and cache services and registers its receivers in onStart and undoes
 * all of it in onStop, so service state is only observed while the activity is started. A context
 * menu on each row opens a track info dialog, shares the track, sets it as a phone sound after a
 * permission flow, or manages cached downloads through AudioCacheService.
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

import com.mivorio.dev396765.app378077.AudioService.PlaybackState;
import com.mivorio.dev396765.app378077.Playlist.AdvanceReason;
import com.mivorio.dev396765.app378077.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app378077.Playlist.PlaylistSource;
import com.mivorio.dev396765.app378077.Playlist.RepeatMode;
import com.mivorio.dev396765.app378077.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity listens to its own control buttons and to row taps and row context menus from
 * AudioListAdapter. Shared state such as playlist and audioService is only touched on the main
 * thread, except inside CacheSyncTask.doInBackground.
 */
public class Radio119651 extends MivorioActivity implements
		View.OnClickListener,
		AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	private static boolean firstRun = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	String trackInfoTitle;
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set by the StreamInfoTask error callback to the URL that failed with an HTTP or bad-HTML
	 * error. After that, track info for the same URL is not fetched again and an empty stream info
	 * is shown instead. It survives recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched. It is set before showDialog(DIALOG_ID_LOAD_TRACK), read by
	 * onPrepareDialog to start the lookup, and cleared when a result, error or cancel arrives. It
	 * is saved in instance state, and a non-null value on restore marks a lookup that was
	 * interrupted.
	 */
	AudioItem	 gettingTrackItem;
	boolean  showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoShoutcast;
	String trackInfoYear;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	/**
	 * -1 means not resolved yet; onCreate resolves it once and the share paths use it for the
	 * fallback text.
	 */
	int appNameResId = -1;
	private int toolbarColor;
	/**
	 * Running track-info lookup. Cancelling the progress dialog and onDestroy cancel it through
	 * this reference.
	 */
	TrackInfoTask2  trackInfoLoader;
	/**
	 * True when the resource arrays describe a playlist that Radio119651_PlaylistManager must
	 * expand. In that case the playlist is loaded, expanded and saved through the manager instead
	 * of being built locally.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played as soon as both the service and the playlist are
	 * available; onServiceConnected and refreshPlaylistView clear it after acting.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * Menu group of a set-as-sound request waiting on a permission answer, or -1. It doubles as
	 * the runtime permission request code.
	 */
	private int pendingRequestCode = -1;
	/**
	 * List position that pendingRequestCode applies to, or -1.
	 */
	private int pendingPermissionTrack = -1;
	/**
	 * Set to true before bindService in onStart, not on connection, so a second onStart does not
	 * bind again while the first bind is still pending.
	 */
	private boolean cacheBound;
	private Playlist playlist;
	private AudioCacheService cacheService;
	private TrackInfoTask cacheObserver;
	private boolean needRefreshAction;
	/**
	 * Records that the refresh spinner was requested before the options menu existed.
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * One Toast is reused by showToast, so a new message replaces the visible one instead of
	 * stacking behind it.
	 */
	private Toast toast = null;
	private MenuItem refreshItem;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar progressBar;
	/**
	 * Default tint and text colors for the controls until applyToolbarColors replaces them from
	 * the theme or the toolbar swatch.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int secondaryToolbarColor = 0xdfffffff;
	/**
	 * True only between onServiceConnected and onStop or disconnection.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the moment bindService is called. onStop unbinds when either this or serviceBound
	 * is set, so a bind that has not connected yet is still released.
	 */
	private boolean serviceStarting = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	private View trackInfoView;
	/**
	 * Flipped on each blink tick; it decides whether the next tick shows or hides the elapsed
	 * time.
	 */
	private boolean timeVisible = false;
	private TextView trackTitleView;
	/**
	 * Created while the activity is constructed, so it posts to the main thread. Track info
	 * results use it to touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" launch extra, or -1. It is consumed and reset
	 * once the service and playlist are ready.
	 */
	private int              autoPlayTrack = -1;
	/**
	 * Background reconciliation of cache entries; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask    cacheTask;

	public Radio119651() {
	}
	
	@Override
	public void onTrackClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) come from rows already removed
		// and are ignored.
		if (position < 0)
			return;
		playTrack(position);

		String eventName = getEventName();
		String screenName = getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio119651");
	}

	/**
	 * Each added item uses the list position as its item id and a MENU_GROUP constant as its
	 * group. onContextItemSelected reads the position back from getItemId and dispatches on the
	 * group.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
		AudioItem item;

		// No menu is built for an invalid index or while the playlist is not loaded yet.
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// Track info is offered only for rows that have an item; the header falls back to
				// a generic title otherwise.
				contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone option also needs telephony, so devices without a phone radio do not
			// see it.
			if (ringtoneAllowed && hasPhoneService())
				contextMenu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				contextMenu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts. For example, "Song" with
	 * album "Live" and artist "Band" gives "Song (Live, Band)". URL items append the trackId after
	 * a space. With no title, only the trackId is used. A non-empty text is wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				nowPlaying = title;
				// Parts are joined with ", " inside one pair of parentheses, in the order album,
				// artist, year. For example, title "Song" with only year "1999" gives "Song
				// (1999)", and artist "Band" with year "1999" gives "Song (Band, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying = nowPlaying + " (";
					if (hasAlbum) {
						nowPlaying = nowPlaying + album;
						if (hasArtist) {
							nowPlaying = nowPlaying + ", " + artist;
						}
						if (hasYear)
							nowPlaying = nowPlaying + ", " + year;
					} else if (hasArtist) {
						nowPlaying = nowPlaying + artist;
						if (hasYear)
							nowPlaying = nowPlaying + ", " + year;
					} else if (hasYear) {
						nowPlaying = nowPlaying + year;
					}

					nowPlaying += ")";
				}

				// The uri is appended after the bracketed details, so a remote item reads like
				// "Song (Band) " followed by its address.
				if (audioItem.isRemote()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += audioItem.uri;
				}
			} else {
				// Without a title the uri alone is used, remote or not.
				String trackId = audioItem.uri;
				if (trackId != null && trackId.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		// An empty result stays empty rather than becoming "listening to" with nothing, so callers
		// can fall back to the app name.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives results from Radio119651_PlaylistManager: loaded, not loaded, expanded, saved or
	 * error. It is registered in onStart and unregistered in onStop, so results that arrive while
	 * stopped are not seen here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasRunning is decided against the activity's old playlist, before it is
				// replaced. It is true when the service has no playlist or holds the same one, and
				// only then does the service get the new list.
				boolean wasRunning = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
						wasRunning = true;
				}

				// Repeat is reset to OFF on every load while shuffle is taken from
				// getPlaylistMode, which reads the saved preference first.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				// The loaded playlist comes from the manager's static holder, not from the
				// broadcast intent.
				Playlist loadedPlaylist = Radio119651_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing before the view refresh moves the current index onto the track the
					// service is holding, so the adapter highlights the right row from the start.
					syncPlaylist(playlist);
					refreshPlaylistView();
					// The loaded list is written back through the manager right away.
					savePlaylist();
					if (wasRunning) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// The time and buttons are refreshed for the new list, and blinking resumes if
					// the service is paused on it.
					updateNowPlaying();
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinkRunner != null)
							blinkRunner.start();
					}
				}
			} else if ("com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so it is rebuilt from the resource arrays, which
				// starts the refresh spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except there is no save here and no now-playing refresh.
				// expandPlaylist asks the manager to save after expanding, and the spinner is
				// stopped at the end.
				boolean wasRunning = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
						wasRunning = true;
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio119651_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					if (wasRunning) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra carries a PlaylistStatus name. A missing extra returns early;
				// any name that is not an enum constant makes valueOf throw
				// IllegalArgumentException.
				String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
				if (status == null)
					return;
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						// Only an expand failure has a running spinner to stop; load and save
						// failures change nothing visible.
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
						break;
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
	 * Mirrors the audio service's state changes, position, title and errors into the controls. It
	 * is registered only between onStart and onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are dropped unless the service is playing this activity's playlist, so
			// another screen's playback does not change these controls.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; valueOf rejects anything else.
				PlaybackState state = PlaybackState.valueOf(stateStr);
				switch (state) {
					// A new track is starting: show its title and the pause button, stop any
					// blinking and reset progress to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						// onStop drops the cached bar, so it is looked up again here before being
						// reset.
						if (progressBar == null) {
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// A stop clears the title unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// While paused the elapsed time blinks; Preparing, Stopped and Playing stop
					// the blink and leave the time visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunner != null) {
							blinkRunner.start();
						}
						break;
				}
				// Every state change redraws all rows so each row's playing or paused indicator
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
				// The SEEK_POSITION value is used as-is for both the bar progress and
				// TimeFormatter, so both must share the same unit. Without a bar only the text
				// changes.
				if (progressBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int currentTime = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(currentTime));
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. A non-empty text is blanked while the
				// service is stopped and the title is not already the no-track string; for
				// example, stopped with title "X" shows "".
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title.
				String error = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
	    }
	}

	/**
	 * Applies the mode to the service and to the activity's playlist, then saves the enum name
	 * under REPEAT_MODE in the settings preferences. commit writes synchronously. A null or empty
	 * toast text shows nothing.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSettingsPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * The service may hold a different Playlist object than the activity, so both get the mode.
	 * The saved PLAYLIST_MODE name is what getPlaylistMode reads back first.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String toast) {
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
		SharedPreferences prefs = getSettingsPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * pendingRequestCode holds the menu group and pendingPermissionTrack holds the list position.
	 * Both return to -1 once the request is answered, declined or cancelled.
	 */
	private void handleStoragePermission(int requestType, int position) {
		// Stored before the check so onRequestPermissionsResult, which only gets a request code,
		// can find the track again.
		pendingRequestCode = requestType;
		pendingPermissionTrack = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain first; the permission is requested once the user confirms.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The menu group is used as the request code, so
										// onRequestPermissionsResult can choose the sound type
										// from it.
										ActivityCompat.requestPermissions(Radio119651.this,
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
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Storage is already granted, so the sound is set at once and the pending values are
			// cleared. Groups other than the three sound types do nothing here but are still
			// cleared.
			switch (requestType) {
				case MENU_GROUP_RINGTONE:
					setMediaAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_GROUP_NOTIFICATION_SOUND:
					setMediaAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_GROUP_ALARM_SOUND:
					setMediaAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * WRITE_SETTINGS is granted on a system settings screen rather than through a runtime dialog.
	 * The confirmed path opens that screen with request code 50, which onActivityResult matches.
	 */
	private void requestWriteSettingsPermission(int requestType, int position) {
		pendingRequestCode = requestType;
		pendingPermissionTrack = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The data URI names this app's package, so the settings screen
								// opens on its own entry.
								manageIntent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
								startActivityForResult(manageIntent, 50);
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
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the settings screen the answer is checked again. If writing is allowed,
		// the flow continues into the storage step with the saved group and position; otherwise
		// both are cleared.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Both values must still be set; a cancel in the meantime has reset them to
					// -1.
					if (pendingRequestCode != -1 && pendingPermissionTrack != -1)
						handleStoragePermission(pendingRequestCode, pendingPermissionTrack);
				} else {
					pendingRequestCode = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Only the three sound groups are handled here; every other request code goes to the
		// superclass.
		switch (requestCode) {
			case MENU_GROUP_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MENU_GROUP_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MENU_GROUP_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after every result, granted or not, and including codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Each tick shows or hides the elapsed time and flips timeVisible, so repeated ticks make it
	 * blink. Callers stop the timer and set the view visible again when playback resumes or stops.
	 */
	private BlinkTimer  blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself 1000 ms later only while the service reports
	 * playing, so the loop ends on its own once playback stops. A position of -1 shows "0:00". The
	 * repost goes on the bar when there is one, otherwise on the time view.
	 */
	private Runnable    progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						progressBar.setProgress(currentTime);
						setTimeText(TimeFormatter.format(currentTime));
					} else {
						progressBar.setProgress(currentTime);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000);
				} else {
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						setTimeText(TimeFormatter.format(currentTime));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		// Buttons are told apart by view id; the transport actions go to the service as start
		// intents using the action strings it supplies.
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is handed this playlist before every play, and the track index is
				// the playlist's current index, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
						Radio119651.this, audioService.getClass());
				int selIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", selIndex);
				serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);

				String eventName = getEventName();
				String screenName = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio119651");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
						Radio119651.this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						Radio119651.this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			// When the service is busy with another playlist, previous and next only move this
			// list's selection and redraw it without starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
						Radio119651.this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Radio119651.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null,
						Radio119651.this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Radio119651.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle is a two-way toggle based on the saved mode, with a toast naming the new
			// state.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or
			// null mode counts as OFF.
			RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	private static String getEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Expands the refresh item's action view to show the spinner. Before the menu exists it only
	 * sets progressWhenReady, and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		progressWhenReady = pending;
	}

	/**
	 * Collapses the spinner if the item exists and drops any deferred request, so a later menu
	 * rebuild does not restart it.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	/**
	 * Seeds the manager with a playlist built from path, source, modes and the class name as id,
	 * without calling fromResources. It then sends EXPAND with the resource array ids and a file
	 * name, asking the manager to save afterwards. The answer arrives as PLAYLIST_EXPANDED or
	 * ERROR in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio119651_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.path = "Radio119651/radio_playlist_378077_396765_119651";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio119651_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio119651_track_files);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio119651_track_titles);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio119651_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio119651_track_types);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
				"Radio119651_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio119651_activity_title);
        // The control bar layout is inflated into the stub. NO_ID lets the inflated root keep the
        // id from its own layout.
        ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubControls != null) {
            stubControls.setLayoutResource(R.layout.radio_controls);
            stubControls.setInflatedId(View.NO_ID);
            View inflated = stubControls.inflate();

            if (inflated == null) {
                stubControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here and bound to onClick; later lookups reuse the
        // fields.
        if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
        if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
        if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// findViewById must find the recycler in audio_main; later code calls recyclerView without
		// a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		boolean orientationChanged = false;
		// Restores the track info dialog's contents and the playlist flags. A saved in-flight
		// lookup sets orientationChanged, which later forces a maximum playlist age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				orientationChanged = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved status text is shown again at once, before the service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 when the launch intent has no auto-play request.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			boolean startedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is idle, an expandable list is loaded from the saved file and a plain
		// list is built from resources right away. When the manager is busy, its broadcast result
		// fills the list later.
		if (!Radio119651_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio119651_track_types, R.array.Radio119651_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86 400 000 ms, one day; a value of 0 is passed instead
                // when the track info dialog is showing or a lookup was interrupted.
                long maxAge = showingTrackInfo || orientationChanged ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.path = "Radio119651/radio_playlist_378077_396765_119651";
				builder = builder
						.fromResources(this,
						R.array.Radio119651_track_files,
						R.array.Radio119651_track_titles,
						R.array.Radio119651_track_descriptions,
						R.array.Radio119651_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the expandable flag is computed again; after recreation the
			// restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio119651_track_types, R.array.Radio119651_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expand already running in the manager gets its spinner back on this new instance.
			if (Radio119651_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Make sure that when the user is presumably thumbing through the song list
		// or adjusting volume on the playing track, that the volume keys actually
		// affect the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(Radio119651.this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is read from the default display of the window service.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Hands newPlaylist to the service while keeping its current index on the track the service
	 * holds. If the service playlist does not match the activity's playlist and is not the same
	 * playlist as newPlaylist, it returns without changing the service.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's own index is kept when it still points at the service's
					// current item. Otherwise the item is searched in newPlaylist, first as an
					// item and then by uri; an item not found there leaves the index unset.
					int newPlaylistTrackIndex = servicePlaylist.getCurrentIndex();
					if (newPlaylistTrackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(newPlaylistTrackIndex), audioService.getCurrentItem())) {
						AudioItem serviceAudioItem = audioService.getCurrentItem();
						if (serviceAudioItem != null) {
							newPlaylistTrackIndex = newPlaylist.indexOf(serviceAudioItem);
							if (newPlaylistTrackIndex == -1)
								newPlaylistTrackIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
						} else {
							newPlaylistTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newPlaylistTrackIndex))
						newPlaylist.setCurrentIndex(newPlaylistTrackIndex);
				}
				// The new list copies the service's playback state so row indicators agree with
				// the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached both after index matching and when the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
        }
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is kept even when the view is missing, so onSaveInstanceState can restore the
		// title.
		statusText = trackTitle;
		// The view is looked up lazily because playTrack and onStop clear the cached reference.
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String	getSoundTypeName(int soundType)
	{
		int typeName;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(typeName);
	}

	/**
	 * The current index is set even when the service is not bound yet, so the row is selected.
	 * Playback starts only if the adapter has an item at position and the service is available.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		// The play intent carries only the track index; the service has just been handed the
		// playlist directly.
		Intent intent = new Intent(audioService.getPlayAction(), null,
				Radio119651.this, audioService.getClass());
		intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);

		startService(intent);
		// Clearing the view reference makes updateNowPlaying write the new track's title.
		trackTitleView = null;

		// If the service is not bound yet, the same intent is bound, and onServiceConnected
		// refreshes the display; otherwise the refresh happens here.
		if (!serviceBound) {
			serviceStarting = true;
			Radio119651.this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateNowPlaying();
		}
	}

	private boolean canWriteSettings() {

		// Before API 23 the setting permission is granted at install, so there is nothing to ask.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return Settings.System.canWrite(this);
	}

	/**
	 * Needs mounted external storage and a valid index. Live streams can't be used as a sound, and
	 * ringtones also need hasPhoneService. Each refusal shows a toast.
	 */
	private void setMediaAsSound(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
				// SetRingtoneService gets the item, the playlist folder and the sound type, and
				// reports back with RINGTONE_SET or ERROR broadcasts.
				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
				serviceIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				serviceIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(serviceIntent);
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}

	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone, so only PHONE_TYPE_NONE turns the
		// ringtone option off.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio119651_activity_title);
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
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound, a playlist exists and the service holds the same
		// playlist; most UI updates check this first.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The saved PLAYLIST_MODE name wins. Without it the playlist's mode is used, then the
	 * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
	 * throw.
	 */
	private ShuffleMode getPlaylistMode() {
		String savedMode = getSettingsPreferences().getString("PLAYLIST_MODE", null);
		ShuffleMode playlistMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (playlistMode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			playlistMode = ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is pinned to the toolbar with its icon, or removed entirely.
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// refreshItem is captured only when the list is expandable, and a spinner deferred by
		// startRefreshAnimation starts now. Otherwise the action is removed and refreshItem
		// cleared, so later spinner calls do nothing.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
	}

	private void  savePlaybackState()
	{
		// Stores the first fully visible row, with NO_POSITION saved as 0, in this activity's
		// private preferences, which are separate from the settings file. refreshPlaylistView
		// scrolls back to it. The playback state name and current index go to the same store.
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION)
				firstPosition = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// handled stays false for the two shuffle items, so after the mode change the item is also
		// passed to the superclass.
		switch (item.getItemId()) {
			// Refresh saves the scroll position first, then re-expands the playlist from its
			// sources.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				String eventName = getEventName();
				String screenName = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio119651");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat items act only when a playlist exists; otherwise they fall through to the
			// superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							Radio119651.this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;

			case R.id.share:
				String nowPlaying = "";
				// A track loaded in the service wins: its now-playing text, unless empty or the
				// no-track string, plus the uri for remote items. Otherwise the text is built from
				// the playlist's current item, and the app name is the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, trackTitle);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(audioItem);
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				handled = true;
				break;

			case R.id.goto_current_track:
				// This item only reports that no current track is available.
				Toast.makeText(Radio119651.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
		} else {
			return true;
		}
		return false;
	}

	private SharedPreferences getSettingsPreferences() {
		// All playback settings (repeat and shuffle) live in this named preferences file, shared
		// by name with any code that opens the same file.
		return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The service instance comes from the binder's serviceRef, so this works only for the
			// in-process ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;

			// The display is refreshed first, and blinking resumes if the service is paused on
			// this playlist.
			updateNowPlaying();

			if (audioService != null
					&& isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkRunner != null)
					blinkRunner.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist. A service holding the same playlist keeps
				// its own instance and the activity adopts it, so both share one object. A service
				// on a different playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A pending launch request plays here once the service is known; an explicit track
				// index takes precedence over the generic first-track request.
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

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;

			// The cache file is chosen and loaded before CacheSyncTask runs, so the task sees the
			// stored entries.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestLoad("Radio119651_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio119651.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// Disconnection clears the bound flag so the next onStart binds again.
			cacheObserver = null;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from PodcastPreferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The service is bound with the START action and player type 3. serviceStarting blocks a
		// second bind until onStop clears it.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null,
					Radio119651.this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
			Radio119651.this.bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = true;
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			Radio119651.this.bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with LocalBroadcastManager, so they only see broadcasts sent
		// inside this process. Each is created once per start and removed in onStop.
		if (audioReceiver == null) {
			IntentFilter  intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter  intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter  intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		updateNowPlaying();
	}

	private void updateNowPlaying() {
		// Acts only when the service is bound and playing this playlist.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is written only when the view reference has been cleared, which
				// playTrack and onStop do, so a newer title set by a broadcast is not overwritten.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentTime = audioService.getPosition();
				setTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing before posting keeps exactly one progress loop running even if this
					// runs several times.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button is shown only when playback is on this playlist; otherwise the play
		// button stays visible.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	private void setTimeText(String timeText) {
        // Looked up lazily; a missing view drops the text silently.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
       		timeCurrentView.setText(timeText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll row and playback state are saved on every pause, so they survive the process
		// being stopped.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable list is refreshed on return. A status of EXPANDED re-runs the expand,
		// and SAVED reloads the file with the one-day limit of 86 400 000 ms.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio119651_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding, so two writes
		// of the same file do not overlap.
		if (playlistExpandable && !Radio119651_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds the audio service whether it connected or was still pending, then the cache
		// service, so onStart starts from scratch.
		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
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

		// The progress loop and the blink stop here; onStart and onServiceConnected start them
		// again.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		if (blinkRunner != null)
			blinkRunner.stop();
		// Cached view references are dropped so later updates look them up again.
		trackTitleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.action.SAVE", null,
				this, Radio119651_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
				"Radio119651_playlist.json");
		// The playlist travels through the manager's static holder, not the intent.
		Radio119651_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to read the saved file if it is no older than maxAgeMillis; the answer is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.action.LOAD", null,
				this, Radio119651_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
				"Radio119651_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later only gets the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio119651));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row saved by savePlaybackState, or to 0 when none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {
			// A pending auto-play starts only when the service is stopped, or paused on another
			// playlist. For example, paused on this same playlist plays nothing, but the request
			// is still cleared.
			if (autoPlayTrack >= 0) {
				boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistLoaded)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if(autoPlayPending) {
				boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !playlistLoaded)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void showTrackInfo(final AudioItem gettingItem, final TrackMetadata2 metadata)
	{
		// The loader and item are cleared before the UI work is posted, so a cancel arriving in
		// between finds nothing to cancel.
		trackInfoLoader = null;
		gettingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_LOAD_TRACK);
					final String newline = System.getProperty("line.separator");
					// The empty stream info is compared by identity. Either it or null shows the
					// item title with no stream statistics.
					if (metadata == null || metadata == TrackMetadata2.getEmptyStreamInfo()) {
						trackInfoTitle = gettingItem.title;
						String shoutcast = "";
						trackInfoShoutcast = shoutcast;
					} else {
						// A known song title goes under the item title after two line separators,
						// for example "Station", a blank line, then "Song".
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? gettingItem.title + newline + newline + metadata.getSongTitle() : gettingItem.title;
						// The stream block has one line each for online status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate. A non-zero
						// status counts as online.
						String shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast = shoutcast;
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = gettingItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					// Analytics records whether this URL had been marked bad before.
					String validity = isNewTrackInfoHtml(gettingItem.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackEvent("Radio", "Show Track Info", validity);
				}
			});
		}
	}

	private boolean isNewTrackInfoHtml(String newHtml) {
		// False for a null uri or for the URL last recorded as failing.
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener
	) {
		// The same click listener serves both buttons and tells them apart by which; dismissing
		// without a button goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok_button, onClickListener)
				.setNegativeButton(R.string.cancel_button, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private void applyToolbarColors(int swatchColor) {

		// -1 means derive the text color from the toolbar theme. If that theme attribute is
		// missing, toolbarTextColor keeps its previous value.
		if (swatchColor == -1) {
			int textThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (textThemeId != 0) {
				toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, textThemeId));
				swatchColor = toolbarTextColor;
			}
		} else {
			toolbarTextColor = swatchColor;
		}

		secondaryToolbarColor = toolbarTextColor;
		// The secondary color is the theme accent blended against the text color, falling back to
		// the text color itself.
		int secondaryThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (secondaryThemeId != 0) {
			int textThemeId = ThemeUtils.getThemeStyle(this, secondaryThemeId);
			int blendColor = ThemeUtils.getAccentColor(textThemeId, toolbarTextColor);
			secondaryToolbarColor = blendColor;
		}

		// Play, pause, stop, title and elapsed time are tinted with toolbarTextColor.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		TextView nowPlayingView = (TextView) findViewById(R.id.track_title);
		if (nowPlayingView != null)
			nowPlayingView.setTextColor(toolbarTextColor);
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(toolbarTextColor);
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// A background of -1 leaves the control bar background as it is while still applying the
		// text color.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicLayout != null)
				musicLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being carried over a configuration change; onPause resets it.
		retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the open dialog, so a recreated dialog reopens at
		// the same place.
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_LOAD_TRACK = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// OK and cancel both clear showingTrackInfo, so the dialog is not
								// reopened after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_ID_LOAD_TRACK:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the lookup and forgets the item,
						// so a late result finds no pending request.
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_ID_LOAD_TRACK);
						}
					}
				});
				dialog = pd;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section, with its heading, rule and text, is shown only when its field is
		// non-empty, and hidden otherwise.
		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTitleView != null) {
						// An empty title shows the no-title string.
						trackInfoTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (trackInfoArtistHeading != null)
							trackInfoArtistHeading.setVisibility(View.VISIBLE);
						if (trackInfoArtistLine != null)
							trackInfoArtistLine.setVisibility(View.VISIBLE);
						if (trackInfoArtistView != null) {
							trackInfoArtistView.setText(trackInfoArtist);
							trackInfoArtistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoArtistHeading != null)
							trackInfoArtistHeading.setVisibility(View.GONE);
						if (trackInfoArtistLine != null)
							trackInfoArtistLine.setVisibility(View.GONE);
						if (trackInfoArtistView != null)
							trackInfoArtistView.setVisibility(View.GONE);
					}

					View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
					TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (trackInfoAlbumHeading != null)
							trackInfoAlbumHeading.setVisibility(View.VISIBLE);
						if (trackInfoAlbumLine != null)
							trackInfoAlbumLine.setVisibility(View.VISIBLE);
						if (trackInfoAlbumView != null) {
							trackInfoAlbumView.setText(trackInfoAlbum);
							trackInfoAlbumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoAlbumHeading != null)
							trackInfoAlbumHeading.setVisibility(View.GONE);
						if (trackInfoAlbumLine != null)
							trackInfoAlbumLine.setVisibility(View.GONE);
						if (trackInfoAlbumView != null)
							trackInfoAlbumView.setVisibility(View.GONE);
					}

					View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
					View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
					TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (trackInfoYearHeading != null)
							trackInfoYearHeading.setVisibility(View.VISIBLE);
						if (trackInfoYearLine != null)
							trackInfoYearLine.setVisibility(View.VISIBLE);
						if (trackInfoYearView != null) {
							trackInfoYearView.setText(trackInfoYear);
							trackInfoYearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoYearHeading != null)
							trackInfoYearHeading.setVisibility(View.GONE);
						if (trackInfoYearLine != null)
							trackInfoYearLine.setVisibility(View.GONE);
						if (trackInfoYearView != null)
							trackInfoYearView.setVisibility(View.GONE);
					}

					View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (trackInfoShoutcastHeading != null)
							trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
						if (trackInfoShoutcastLine != null)
							trackInfoShoutcastLine.setVisibility(View.VISIBLE);
						if (trackInfoShoutcastView != null) {
							trackInfoShoutcastView.setText(trackInfoShoutcast);
							trackInfoShoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoShoutcastHeading != null)
							trackInfoShoutcastHeading.setVisibility(View.GONE);
						if (trackInfoShoutcastLine != null)
							trackInfoShoutcastLine.setVisibility(View.GONE);
						if (trackInfoShoutcastView != null)
							trackInfoShoutcastView.setVisibility(View.GONE);
					}

					View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (trackInfoDescriptionHeading != null)
							trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
						if (trackInfoDescriptionLine != null)
							trackInfoDescriptionLine.setVisibility(View.VISIBLE);
						if (trackInfoDescriptionView != null) {
							trackInfoDescriptionView.setText(trackInfoDescription);
							trackInfoDescriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is restored after layout through post, since
								// scrolling before the text is measured has no effect.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (trackInfoDescriptionHeading != null)
							trackInfoDescriptionHeading.setVisibility(View.GONE);
						if (trackInfoDescriptionLine != null)
							trackInfoDescriptionLine.setVisibility(View.GONE);
						if (trackInfoDescriptionView != null)
							trackInfoDescriptionView.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_ID_LOAD_TRACK:
				// Preparing the progress dialog starts the lookup. Live streams use StreamInfoTask
				// unless their URL was marked bad; assets use MetadataLoadTask; anything else uses
				// RemoteInfoTask.
				final AudioItem gettingItem = gettingTrackItem;
				if (gettingItem != null) {
					if (gettingItem.type.isLiveStream()) {
						if (isNewTrackInfoHtml(gettingItem.uri)) {
							gettingTrackItem = gettingItem;

							StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.LoadListener() {
								@Override
								public void onLoaded(TrackMetadata2 metadata) {
									showTrackInfo(gettingItem, metadata);
								}

								@Override
								public void onError(String url, int code) {
									// Only HTTP and bad-HTML failures mark the URL, so other
									// failures are tried again next time.
									if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
										lastBadHtml = url;
									}
								}
							});
							trackInfoLoader = streamInfoTask;
							streamInfoTask.execute(gettingItem.uri);
						} else {
							// A URL known to fail skips the network and shows the title with empty
							// stream info.
							showTrackInfo(gettingItem, TrackMetadata2.getEmptyStreamInfo());
						}
					} else {
						gettingTrackItem = gettingItem;
						// Shared by the asset and remote loaders. It fills the dialog fields with
						// artist, album and year, or empty strings when metadata is null, then
						// swaps the progress dialog for the info dialog.
						MetadataCallback  infoListener = new MetadataCallback() {
							@Override
							public void onMetadata(TrackMetadata metadata) {
								trackInfoLoader = null;
								gettingTrackItem = null;
								removeDialog(DIALOG_ID_LOAD_TRACK);
								trackInfoTitle = gettingItem.title;
								trackInfoArtist = metadata != null ? metadata.artist : "";
								trackInfoAlbum = metadata != null ? metadata.album : "";
								trackInfoYear = metadata != null ? metadata.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = gettingItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_ID_TRACK_INFO);
								Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
							}
						};
						if (gettingItem.isAsset()) {
							MetadataLoadTask metadataLoadTask = new MetadataLoadTask(infoListener);
							trackInfoLoader = metadataLoadTask;
							try {
								String assetName = gettingItem.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								// Asset names are relative to the playlist folder; for example,
								// folder "radio" and uri "a.mp3" open "radio/a.mp3".
								if (assetFolder != null && !"".equals(assetFolder))
									assetName = assetFolder + "/" + assetName;
								metadataLoadTask.execute(getAssets().openFd(assetName));
							} catch (final IOException e) {
								e.printStackTrace();

								// A missing or unreadable asset closes the progress dialog and
								// shows the IOException message in the info dialog.
								trackInfoLoader = null;
								gettingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_ID_LOAD_TRACK);
											trackInfoTitle = getString(R.string.error_track_info_title);
											trackInfoShoutcast = "";
											String message = getString(R.string.track_info_error_loading_asset_file, gettingItem.uri, e.getMessage());
											trackInfoDescription = message;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_ID_TRACK_INFO);
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
							trackInfoLoader = remoteInfoTask;
							remoteInfoTask.execute(gettingItem.uri);
						}
					}
				} else {
					// Without an item there is nothing to load, so an error text is shown in the
					// info dialog.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_ID_LOAD_TRACK);
								trackInfoTitle = getString(R.string.error_track_info_title);
								trackInfoShoutcast = "";
								String message = getString(R.string.track_info_error_loading_remote, "<unknown URL>", "missing audio item");
								trackInfoDescription = message;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_ID_TRACK_INFO);
							}
						});
					}

					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the list position set in onCreateTrackMenu; -1 marks items that
		// belong to the superclass.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		Intent intent = null;

		switch (item.getGroupId()) {
			case MENU_GROUP_RINGTONE:
				// Sound types need WRITE_SETTINGS first; once it is held, the storage permission
				// step and the actual set follow in handleStoragePermission.
				if (ringtoneAllowed) {
					if (canWriteSettings())
						handleStoragePermission(MENU_GROUP_RINGTONE, position);
					else
						requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings())
						handleStoragePermission(MENU_GROUP_NOTIFICATION_SOUND, position);
					else
						requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings())
						handleStoragePermission(MENU_GROUP_ALARM_SOUND, position);
					else
						requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, position);
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareAllowed) {
					// Sharing a row builds its text like the now-playing line, with the app name
					// as fallback.
					AudioItem shareItem = null;
					if (playlist != null) {
						shareItem = playlist.getItem(position);
						if (shareItem != null) {
							String nowPlaying = buildNowPlayingText(shareItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}

							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							intent.setType("text/plain");
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(position);
					if (infoItem != null) {
						infoItem.type.isLiveStream();
						// Storing the item and then showing the progress dialog starts the lookup
						// in onPrepareDialog.
						gettingTrackItem = infoItem;
						showDialog(DIALOG_ID_LOAD_TRACK);
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem cachedItem = playlist.getItem(position);
					if (cachedItem != null && cachedItem.isDownloadable() && !cachedItem.type.isLiveStream()) {
						// Build the pending play request that fires once the download completes
						int intentRequestCode = IdGenerator.next();
						Playlist futurePlaylist = playlist;
						String futureTitle = cachedItem.title;

						Intent futureIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null,
								Radio119651.this, AudioService.class);
						futureIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
						futureIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
						if (futurePlaylist != null)
							futureIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", futurePlaylist.id);
						futureIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio119651_PlaylistManager.getActionPrefix());
						if (futureTitle != null && !futureTitle.isEmpty())
							futureIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", futureTitle);

						// A pending load intent for the saved playlist travels with the play
						// request, so the target can reload the list before playing.
						Intent loadIntent = Radio119651_PlaylistManager.createLoadIntent(this, "Radio119651_playlist.json");
						futureIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, intentRequestCode, futureIntent, 0);

						if (autoPlayIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD start intent.
							if (cacheService != null) {
								cacheService.download(cachedItem.uri, false, true, autoPlayIntent);
							} else {
								intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", cachedItem.uri);
								intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							String eventName = getEventName();
							String screenName = getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio119651");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem cachedItem = playlist.getItem(position);
					// Only downloadable items that are not live streams can be queued.
					if (cachedItem != null && cachedItem.isDownloadable() && !cachedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(cachedItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", cachedItem.uri);
							intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem data = playlist.getItem(position);
					if (data != null)
						cacheService.cancelDownload(data.uri);
				}
				break;
			case MENU_GROUP_PLAY_ITEM:
			case MENU_GROUP_PLAY_ITEM_SPACED:
				{
					playTrack(position);
					String eventName = getEventName();
					String screenName = getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio119651");
				}
				break;
			case MENU_GROUP_PAUSE:
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds.
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)
						) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null,
							Radio119651.this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)
						) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null,
							Radio119651.this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_GROUP_RESET:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// Progress is reset to 0 in the cache. The current track in the service also
					// has its player released first; without a cache service only that release
					// happens.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.releasePlayer();
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_GROUP_DELETE_CACHED:
				if (playlist != null) {
					AudioItem data = playlist.getItem(position);
					if (data != null) {
						// Deletes the cached copy directly when bound, or through a DELETE start
						// intent otherwise.
						if (cacheService != null) {
							cacheService.deleteCached(data.uri);
						} else {
							intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", data.uri);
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

	@Override
	protected void onDestroy() {
		// Cancelling the lookup keeps its callbacks from touching dialogs of a destroyed activity.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		gettingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Reconciles cache entries for every playlist item with the files on disk and with the
	 * service's current track, off the main thread. It reads the activity's fields through
	 * activity, which the connection sets before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio119651  activity;

		@Override
		protected Boolean  doInBackground(Void... voids) {
			boolean hasChanged = false;
			Playlist list = activity.playlist;
			AudioService currentService = activity.audioService;
			if (list != null && activity.cacheService != null) {
				String storageState = Environment.getExternalStorageState();
				// A read-only mount still allows checking whether cached files exist.
				boolean cachingAllowed = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (currentService != null) {
					boolean sameStartPlaylist = list.isSamePlaylist(currentService.getPlaylist());
					// When the service plays another playlist, the empty item is used as the
					// comparison item for sameTrack.
					AudioItem startAudioItem = sameStartPlaylist ? currentService.getCurrentItem() : AudioItem.empty();
					int startPlaylistSize = list.size();
					// The item count is taken once at the start; the loop also stops early when
					// the task is cancelled.
					for (int i = 0; i < startPlaylistSize && !isCancelled(); i++) {
						AudioItem trackItem = list.getItem(i);
						if (trackItem != null) {
							String trackUri = trackItem.uri;
							boolean sameTrack = trackItem.isSameAs(startAudioItem);
							if (activity.cacheService.hasItem(trackUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
								// A cached entry whose file is gone becomes uncached. A DOWNLOADED
								// entry not yet marked cached is marked cached if the file exists,
								// or reset to NONE otherwise.
								if (cacheItem.cached) {
									// Verify file exists
									boolean fileExists = cachingAllowed
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.cacheService.setItemCached(trackUri, false);
										hasChanged = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = cachingAllowed
												&& activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
										if (fileExists)
											activity.cacheService.setItemCached(trackUri, true);
										else
											activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
										hasChanged = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries are queued again only when the network state
								// allows downloads and the item qualifies.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
										activity.cacheService.queueDownload(trackItem.uri);
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// PLAYING or STREAMING entries other than the service's
									// current track are set to STOPPED.
									if (!sameStartPlaylist || !sameTrack) {
										activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
										hasChanged = true;
									}
								}
							}
							// The service's current track is marked STREAMING, PLAYING or PAUSED
							// to match the service.
							if (sameStartPlaylist && sameTrack) {
								if (currentService.isPlaying()) {
									if (currentService.isStreaming()) {
										activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
										hasChanged = true;
									} else {
										activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
										hasChanged = true;
									}
								}
								else if (currentService.isPaused()) {
									activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
									hasChanged = true;
								}
							}
						}
					}
				} else { // currentService == null
					// Without a service only the file checks run; playback states are left as they
					// are.
					int startPlaylistSize = list.size();
					for (int i = 0; i < startPlaylistSize && !isCancelled(); i++) {
						AudioItem trackItem = list.getItem(i);
						if (trackItem != null) {
							String trackUri = trackItem.uri;
							if (activity.cacheService.hasItem(trackUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
								if (cacheItem.cached) {
									boolean fileExists = cachingAllowed
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.cacheService.setItemCached(trackUri, false);
										hasChanged = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = cachingAllowed
												&& activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
										if (fileExists)
											activity.cacheService.setItemCached(trackUri, true);
										else
											activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
										hasChanged = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(hasChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void  onPostExecute(Boolean hasChanged) {
			// A cancelled task does not touch the list, since onStop may already have run.
			if (isCancelled())
				return;

			// Rows are redrawn only when some cache entry changed.
			if (hasChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Context menu group ids; the first three double as runtime permission request codes through
	 * pendingRequestCode.
	 */
	private final static int MENU_GROUP_RINGTONE = 1;
	private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private final static int MENU_GROUP_ALARM_SOUND = 3;
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_TRACK_INFO = 6;
	private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_GROUP_DOWNLOAD = 12;
	private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private final static int MENU_GROUP_PLAY_ITEM = 14;
	private final static int MENU_GROUP_PLAY_ITEM_SPACED = 15;
	private final static int MENU_GROUP_PAUSE = 16;
	private final static int MENU_GROUP_STOP = 17;
	private final static int MENU_GROUP_RESET = 18;
	private final static int MENU_GROUP_DELETE_CACHED = 19;

}
