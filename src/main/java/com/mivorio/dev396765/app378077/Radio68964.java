/*
 * Lists a resource-defined playlist of stations and drives a bound AudioService to play them,
 * keeping the play/pause buttons, seek bar and elapsed time in step with the service's local
 * broadcasts. An expandable playlist is requested from Radio68964_PlaylistManager through LOAD,
 * EXPAND and SAVE intents whose results come back as broadcasts; otherwise onCreate builds it from
 * resource arrays. onStart binds both services and registers receivers, onStop undoes that, and
 * onServiceConnected reconciles the two playlists before any pending auto-play. Row context menus
 * lead to track info, sharing, ringtone-type settings behind permission steps, and
 * AudioCacheService downloads, which CacheStatusTask checks against stored files.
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
 * click and track menu listener, so list rows call back into onTrackClick and onCreateTrackMenu.
 */
public class Radio68964 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
	/**
	 * Assigned in onCreate and read without null checks in several places, so it must exist before
	 * any receiver or service callback that refreshes the adapter.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Fetched in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers, so the broadcasts they handle stay within this process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Once resolved in onCreate it feeds AppInfo.getAppName, which gives the fallback share text
	 * when no track text can be built.
	 */
	int appNameResId = -1; // -1 indicates we should get the app name id from resources

	///////////////////////////////////////////////////////////////////////////

	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * These request codes are stored in pendingPermissionRequest and passed as the requestCode of
	 * requestPermissions, so onRequestPermissionsResult and requestAudioAs can map them back to a
	 * RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult recognises it and
	 * resumes the pending request.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * onCreateTrackMenu adds items with one of these as the group id and the list position as the
	 * item id; onContextItemSelected switches on the group and reads the position back from the
	 * item id.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	/**
	 * These groups are handled in onContextItemSelected, where each reads the row's AudioItem from
	 * the playlist by the position carried in the item id.
	 */
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_CACHE = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_QUEUE = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_PLAYLIST = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 15;
	private static final int CONTEXT_MENU_GROUP_PLAYLIST_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_PLAYLIST_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_PLAYLIST_RESTART = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHE = 19;

	/**
	 * Both fields are -1 when nothing is pending; they are set together before a permission step
	 * and cleared together once its result or a dialog choice arrives.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private static boolean enabled = true;

	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it.
	 */
	private static ParentChecker activityHelper = new ParentChecker();

	/**
	 * Created lazily by showToast and then reused, so each message updates the same Toast
	 * instance.
	 */
	private Toast toast = null;

	/**
	 * Both colours are overwritten by applyThemeColor; themeColor is the tint given to the play,
	 * pause and stop icons and to the title and time text.
	 */
	private int themeColor = 0xdfffffff;
	private int themeAccentColor = 0xdfffffff;
	/**
	 * Set by onToolbarSwatchReady only when the swatch is not -1, and used as the background of
	 * the music controls.
	 */
	private int toolbarColor;

	/**
	 * serviceBound turns true in onServiceConnected, while serviceBinding is raised as soon as
	 * bindService is called; onStart checks both so it never binds twice, and onStop unbinds when
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Asks setupPlaylistAdapter or onServiceConnected to start track 0 once; onCreate clears it,
	 * and pendingAutoPlayTrack takes precedence over it.
	 */
	private boolean autoPlayPending;

	/**
	 * Checked both when onCreateTrackMenu adds a menu entry and again when onContextItemSelected
	 * handles it.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity; showTrackInfo and the track info failure paths post through it.
	 */
	private final Handler uiHandler = new Handler();

	///////////////////////////////////////////////////////////////////////////

	private AudioService audioService;
	/**
	 * Bound through cacheServiceConnection; every use checks for null and falls back to an intent
	 * to AudioCacheService where one exists.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Holds the result of bindService in onStart and is set again on connection, so a failed bind
	 * is retried on the next onStart.
	 */
	private boolean cacheBound;
	private TrackInfoTask cacheObserver;
	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private CacheStatusTask cacheStatusTask;
	/**
	 * The list shown by the adapter; onServiceConnected may swap it for the service's own object
	 * when both are the same playlist, so the rows reflect the service's live state.
	 */
	private Playlist playlist;

	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
	 * unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Filled from the default display in onCreate; -1 if no display was available.
	 */
	private int initialRotation = -1;
	/**
	 * Index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset to -1
	 * once used.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * Views cached on first lookup; onStop and playTrack null some of them so the next use looks
	 * them up again.
	 */
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle; compared against the no_track string to tell a status
	 * message from real track text, and saved in instance state.
	 */
	private String statusText;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The view inflated for track info dialog 2, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info fetch is pending; onSaveInstanceState saves it, and onCreate
	 * treats a restored value as a reason to load the saved playlist with maxAge 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task; cancelled in onDestroy or when the progress dialog is cancelled.
	 */
	TrackInfoTask2 infoTask;
	/**
	 * Volatile, so the value written by the stream info error callback is seen by later reads in
	 * isUnseenHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is open; its OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction holds; stays null until the menu is
	 * created.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can start
	 * the indicator then; also survives recreation through instance state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes through the PlaylistManager rather than being built from
	 * resources; it decides whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;

	///////////////////////////////////////////////////////////////////////////

	@Override
	public final void onTrackClick(int index)
	{
		// Negative indexes are ignored; otherwise the track is played through playTrack and a Play
		// analytics event is recorded.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio68964");
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
	 * TRACK_CHANGED and ERROR actions, and updates the controls from them.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If we're not currently playing from Radio68964,
			// ignore events from the audio service.

			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");

				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant and NullPointerException when the extra is absent.
				AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
				switch (s)
				{
					default:
						break;

					// The blink may have left the time text invisible, so each non-paused state
					// stops the blink and forces the view visible again.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");

						updatePlayPauseVisibility(false);

						if ((blinkAnimator != null) && (timeCurrentView != null))
						{
							blinkAnimator.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Change 'Loading...', 'Streaming...'  etc to '' but
						// don't change track info from other apps.

						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					// updatePlaybackUi restarts the once-a-second progress loop while the service
					// is playing.
					case Playing:
						updatePlaybackUi();

						updatePlayPauseVisibility(true);

						if ((blinkAnimator != null) && (timeCurrentView != null))
						{
							blinkAnimator.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;

					// Paused shows the play button and starts the blink, whose runnable toggles
					// the time's visibility each tick.
					case Paused:
						updatePlayPauseVisibility(false);

						if (blinkAnimator != null)
							blinkAnimator.start();

						break;

					// Preparing shows the service's now-playing text and the pause button, and
					// resets the seek bar and time to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseVisibility(true);

						if ((blinkAnimator != null) && (timeCurrentView != null))
						{
							blinkAnimator.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");

						break;
				}

				// Rows are redrawn after every state change so their playing or paused indicators
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action))
			{
				// Both branches update the time text; the seek bar is moved only when it is
				// already cached, since this branch does not look it up.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");

				// Null or empty text becomes the no_track string so the title slot is never blank
				// from this broadcast.
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				else
				{
					// If the audio service has stopped and a status such as
					// 'Loading...' is showing, clear it instead.

					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}

				setTrackTitle(text);
			}
			else if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action) &&
				"com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action))
			{
				// Only the ERROR action reaches this branch; a present message replaces the title
				// text.
				String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}


	/**
	 * Receives the outcome of the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
	 * expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app378077.Radio68964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or still holds the one this activity showed before the load, so the new
				// copy may be handed to it.
				boolean queueAutoPlay = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

				// First, get the ShuffleMode and RepeatMode preferences.

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Repeat is fixed at OFF on load while shuffle comes from getShuffleMode, which
				// prefers the stored PLAYLIST_MODE value.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Second, get the newly-loaded playlist.

				Playlist newPlaylist = Radio68964_PlaylistManager.getCurrentPlaylist();

				// A null result leaves the current playlist and adapter as they are.
				if (newPlaylist != null)
				{
					// Third, make this new playlist the current playlist.

					playlist = newPlaylist;

					// Fourth, set the RepeatMode and ShuffleMode for the playlist.

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Fifth, sync it with the current AudioService playlist, if any.

					syncWithServicePlaylist(playlist);

					// Set the recyclerview adapter for the new playlist.

					setupPlaylistAdapter();

					// save the new playlist.

					savePlaylist();

					// queueAutoPlay is only true when audioService was non-null, so these calls
					// cannot meet a null service.
					if (queueAutoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// If the service is paused on this playlist, the blink restarts because the
					// controls were just redrawn.
					if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinkAnimator != null)
							blinkAnimator.start();
					}
				}
			}
			else if ("com.mivorio.dev396765.app378077.Radio68964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to load, it is rebuilt by expanding from the resource
				// arrays, which also shows the refresh progress.
				expandPlaylist();
			}
			else if ("com.mivorio.dev396765.app378077.Radio68964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same order as the LOADED branch, but the expanded playlist is not saved from
				// here; expandPlaylist asks the manager to save after expanding.
				boolean queueAutoPlay = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

				// First, get the ShuffleMode and RepeatMode preferences.

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Second, get the newly-expanded playlist.

				Playlist newPlaylist = Radio68964_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					// Third, make this new playlist the current playlist.

					playlist = newPlaylist;

					// Fourth, set the RepeatMode and ShuffleMode for the playlist.

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Fifth, sync it with the current AudioService playlist, if any.

					syncWithServicePlaylist(playlist);

					setupPlaylistAdapter();

					if (queueAutoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when no playlist came back, so the refresh indicator is collapsed
				// either way.
				stopRefreshing();
			}
			else if (!"com.mivorio.dev396765.app378077.Radio68964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
				"com.mivorio.dev396765.app378077.Radio68964.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only the ERROR action reaches this branch; PLAYLIST_SAVED needs no handling.
				String stringStatus = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
				if (stringStatus != null)
				{
					// If this was an expand error, hide the refresh
					// progress indicator.

					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING collapses the refresh indicator, since only an expand
					// started it.
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Neither result is shown to the user.

			if (!"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
		}
	}

	// Updates the playlist so that it matches the current AudioService
	// playlist, if any, and associates it with the AudioService.

	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Both callers pass the playlist field itself, so the matches check below compares the
		// service playlist against the same object as newPlaylist.
		if ((audioService == null) || (newPlaylist == null))
			return;

		Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null)
		{
			Playlist.prepare();

			// When the service playlist already matches, the index lookup is skipped and only the
			// playback state is copied below.
			if (!currentPlaylist.matches(playlist))
			{
				// A different playlist in the service is left alone: the early return also skips
				// handing newPlaylist to the service at the end.
				if (!currentPlaylist.isSamePlaylist(newPlaylist))
					return;

				// Get the current track from the current playlist.

				int currentTrack = currentPlaylist.getCurrentIndex();

				// If the current track does not match the AudioService track,
				// look the AudioService track up in the new playlist.

				if ((currentTrack == -1) ||
					!AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
				{
					// Looks the service's item up by identity first and then by its uri, so a
					// reloaded playlist whose items are new objects still finds the playing row; a
					// failed lookup leaves -1, which isValidIndex rejects.
					AudioItem item = audioService.getCurrentItem();

					currentTrack = -1;
					if (item != null)
					{
						if ((currentTrack = newPlaylist.indexOf(item)) == -1)
							currentTrack = newPlaylist.indexOfUri(item.uri);
					}
				}

				// If we found the current track, set it.

				if (newPlaylist.isValidIndex(currentTrack))
					newPlaylist.setCurrentIndex(currentTrack);
			}

			// Get the current playback state from the AudioService, and set it.

			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		// Associate the newPlaylist with the AudioService.

		audioService.setPlaylist(newPlaylist);
		// Reached when the service had no playlist or the same playlist, so the service always
		// ends up holding newPlaylist on this path.
		audioService.playerType = 3;
	}

	/**
	 * True for a non-null url that is not the one whose page last failed; for example after
	 * onError records url X, isUnseenHtml(X) is false and the dialog shows empty info without
	 * refetching.
	 */
	private boolean isUnseenHtml(String html)
	{
		return((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * item must be non-null, since its title and description are read unconditionally.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata2 info)
	{
		String shoutcast;
		// The empty info is compared by identity, so only the object returned by
		// getEmptyStreamInfo counts as no info.
		if ((info != null) && (info != TrackMetadata2.getEmptyStreamInfo()))
		{
			String separator = System.getProperty("line.separator");

			// With item title "Station" and song title "Song", the title becomes "Station", two
			// line separators, then "Song"; an empty song title leaves just "Station".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;

			// A non-zero status selects the online string, zero the offline one; each figure goes
			// on its own line.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
				getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
				getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
				getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Stream info has no artist, album or year, so those sections are cleared and
		// onPrepareDialog hides them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata2 info)
	{
		// Clearing these first means onSaveInstanceState no longer saves a pending fetch once the
		// result is in.
		infoTask = null;
		trackInfoItem = null;

		if (uiHandler != null)
		{
			// The dialog switch runs as a runnable on uiHandler, the thread that created the
			// activity.
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog dismisses the progress dialog and drops it, so the next
					// showDialog(3) builds a new one through onCreateDialog.
					removeDialog(3);

					setTrackInfo(item, info);

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					// The analytics label depends on whether the url is one whose page has not
					// failed before.
					Analytics.trackEvent("Radio", "Show Track Info", isUnseenHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	private void applyThemeColor(int color)
	{
		// If no color was given, see if the toolbar theme is set in
		// styles.xml, and take the icon color from it if it is.

		if (color == -1)
		{
			// A color of -1 means none was given; themeColor keeps its previous value when the
			// toolbar theme attribute is not set either.
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, theme));
		}
		else
			themeColor = color;

		// The accent defaults to themeColor and is replaced only when a toolbar theme is found.
		themeAccentColor = themeColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), themeColor);

		// Views are looked up by id here rather than through the cached fields, so this works
		// before those fields are filled.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(themeColor);

		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(themeColor);

		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	private void setAudioAs(int position, int audioType)
	{
		// Checks run in this order: external storage mounted, a playlist, a valid item, not a live
		// stream, and phone capability for ringtones; each failure shows a toast and stops.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			String type = getTypeName(audioType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		int audioIndex = position;
		if (playlist.isValidIndex(audioIndex))
			audioItem = playlist.getItem(audioIndex);
		if (audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// getTypeName throws for types other than ringtone, notification or alarm, and callers
		// here only pass those three.
		if (audioItem.type.isLiveStream())
		{
			String type = getTypeName(audioType);
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
			return;
		}

		// hasPhoneService is true when no TelephonyManager is returned, so only devices reporting
		// PHONE_TYPE_NONE are refused a ringtone.
		if (!hasPhoneService() && (audioType == RingtoneManager.TYPE_RINGTONE))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The work is done by SetRingtoneService; its outcome comes back as a broadcast to
		// SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", audioType);

		startService(intent);
	}

	/**
	 * Updates the activity's playlist, the service's playlist (which may be another object), and
	 * the stored PLAYLIST_MODE that getShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage)
	{
		if (playlist != null)
			playlist.shuffleMode = newShuffleMode;

		// If there is an audio service playlist, set its shuffle mode.

		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null)
			audioServicePlaylist.shuffleMode = newShuffleMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", newShuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// mode.
				ed.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * The service is told through setRepeatMode rather than by writing its playlist's field
	 * directly, and the mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage)
	{
		// If there is an audio service, pass the new mode to it.

		if (audioService != null)
			audioService.setRepeatMode(newRepeatMode);

		if (playlist != null)
			playlist.repeatMode = newRepeatMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", newRepeatMode.name());
				ed.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	private void setTimeText(String text)
	{
		// Lazily looks the view up; nothing happens if the layout has no time view.
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTrackTitle(String track)
	{
		// statusText is recorded even when no view is found, so it is still saved and restored.
		statusText = track;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(track);
	}

	private void playTrack(int index)
	{
		// The index is set on the playlist first so the service, given the same object below,
		// starts from it.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item comes from the adapter; without one, or without an item there, nothing is
		// played.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (currentItem == null)
			return;

		// Start the AudioService.

		if (audioService != null)
		{
			// Auto-play is switched off because an explicit track index is sent with the play
			// intent.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
			startService(intent);

			// Nulling the cached title view makes updatePlaybackUi, which sets the title only when
			// that field is null, show the new now-playing text.
			trackTitleView = null;

			// If the service is not bound yet, it is bound with the same intent and
			// onServiceConnected refreshes the controls, so the method returns here.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	private void updatePlaybackUi()
	{
		// Returns at once unless the service is playing this playlist, so another playlist's
		// progress never shows here.
		if ((audioService == null) || !isPlayingPlaylist())
			return;

		// Without a track the time shows 0:00; a position of -1 also shows 0:00.
		if (audioService.hasTrack())
		{
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			int position = audioService.getPosition();
			if (position != -1)
				setTimeText(TimeFormatter.format(position));
			else
			{
				setTimeText("0:00");
			}

			// removeCallbacks before postDelayed keeps a single progress loop running however
			// often this is called.
			if (audioService.isPlaying() && (timeCurrentView != null))
			{
				timeCurrentView.removeCallbacks(progressUpdater);
				timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		}
		else
			setTimeText("0:00");

		updatePlayPauseVisibility(audioService.isPlaying());
	}

	private void updatePlayPauseVisibility(boolean playing)
	{
		// The pause button shows only while playing this playlist; otherwise the play button
		// shows, so exactly one of them is visible when both exist.
		boolean playingUs = playing && isPlayingPlaylist();

		// Update visibility of the Play/Pause buttons.

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playingUs)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playingUs)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
		// activity's own getPreferences store used for list position and playback state.
		return(getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE));
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// getPrefs is dereferenced without a null check here.
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// valueOf throws if the stored string does not name a ShuffleMode constant.
		Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		// Without a stored mode the order is the playlist's mode, then the service's, then
		// SEQUENTIAL.
		if (shuffleMode == null)
		{
			if (playlist != null)
				return(playlist.shuffleMode);
			if (audioService != null)
				return(audioService.getShuffleMode());
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return(shuffleMode);
	}

	private void savePlaylist()
	{
		// Tell the PlaylistManager to save the current playlist.

		final String FILE_NAME = "Radio68964_playlist.json";

		// The SAVE intent carries only the file name; the playlist itself is handed over through
		// the manager's static setter just before the service is started.
		Intent saveIntent = new Intent(
			"com.mivorio.dev396765.app378077.Radio68964.PlaylistManager.action.SAVE",
			null, this, Radio68964_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", FILE_NAME);

		Radio68964_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	private void savePlaybackState()
	{
		// Nothing is saved until the layout manager exists.
		if (layoutManager != null)
		{
			// -1 means no row is fully visible and is stored as 0; setupPlaylistAdapter scrolls
			// back to this listIndex.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", index);

					// The playback state name and current index are written only when a playlist
					// exists.
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, or as ERROR, in
		// PlaylistManagerReceiver.
		final String FILE_NAME = "Radio68964_playlist.json";

		Intent loadIntent = new Intent(
			"com.mivorio.dev396765.app378077.Radio68964.PlaylistManager.action.LOAD",
			null, Radio68964.this, Radio68964_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", FILE_NAME);
		// Callers pass 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, or 0.
		loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	// Blinks the elapsed time while playback is paused.

	private boolean timeVisible = false;

	/**
	 * Each tick sets the time's visibility from timeVisible and then flips it, so successive ticks
	 * alternate visible and invisible; the tick timing belongs to BlinkTimer.
	 */
	private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);

				timeVisible = !timeVisible;
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing.

	private Runnable progressUpdater = new Runnable()
	{
		// Re-posts itself every 1000 ms only while the service is playing, so the loop ends on its
		// own after a pause or stop.
		@Override
		public void run()
		{
			// Does nothing until the service is connected.
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

				// The seek bar branch schedules the next tick on the seek bar and returns; the
				// other branch schedules it on the time view.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
				return;
			}

			int position = audioService.getPosition();
			if (position != -1)
				setTimeText(TimeFormatter.format(position));
			else
				setTimeText("0:00");

			if (audioService.isPlaying())
				timeCurrentView.postDelayed(progressUpdater, 1000);
		}
	};

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	private void setupPlaylistAdapter()
	{
		// Without the recycler view nothing is set up.
		if (recyclerView == null)
			return;

		// Set or refresh the adapter for this playlist.

		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once; later calls only swap its playlist.
			recyclerView.setAdapter(new AudioListAdapter(Radio68964.this, Radio68964.this, Radio68964.this, playlist, R.layout.audio_list_row_radio68964));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Get the saved list view scroll position, and scroll to that position.

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// Scrolls to the listIndex that savePlaybackState stored, or row 0 when none was saved.
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// Auto-play needs both the playlist and the service; without the service
		// onServiceConnected handles it later.
		if ((playlist != null) && (audioService != null))
		{
			// A pending track from the intent wins over autoPlayPending, and is cleared whether or
			// not it was played.
			if (pendingAutoPlayTrack >= 0)
			{
				// Only auto-play the pending track if AudioService is not playing,
				// or if AudioService is playing a different playlist.

				boolean playingUs = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays only if the service is stopped, or paused on another playlist, so a
				// running or paused session of this playlist is not interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !playingUs))
					playTrack(pendingAutoPlayTrack);

				pendingAutoPlayTrack = -1;
			}
			else
			{
				// With nothing pending, returns without clearing autoPlayPending.
				if (!autoPlayPending)
					return;

				// Only auto-play the first track if AudioService is not playing,
				// or if AudioService is playing a different playlist.

				boolean playingUs = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingUs))
					playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service is reached through the reference held by ServiceBinder.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// The controls are brought up to date before the playlists are reconciled.
			updatePlaybackUi();

			if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				if (blinkAnimator != null)
					blinkAnimator.start();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist currentPlaylist = audioService.getPlaylist();

				// If the service holds a non-empty playlist that is the same as ours, its object
				// is adopted so the list shows its live index and state; a different non-empty
				// playlist is left untouched.
				if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(currentPlaylist))
					{
						// Use the AudioService playlist as our playlist.

						playlist = currentPlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// notify the adapter.

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(currentPlaylist);
					}
				}
				else
				{
					// An empty or missing service playlist is replaced with ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// pendingAutoPlayTrack, if >= 0, indicates which track to
				// auto-play; autoPlayPending asks for the first track.

				if (pendingAutoPlayTrack >= 0)
				{
					// Unlike setupPlaylistAdapter, this path plays the pending track without
					// checking whether the service is already playing.
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only clears the bound flag; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cache service is reached through the reference held by ServiceBinder.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// The cache file names are set and a load requested before CacheStatusTask runs, and
			// the task then checks cache entries against files on storage.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio68964_cache.dat");
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Clears the flag, so the next onStart binds again.
			cacheBound = false;

			cacheObserver = null;
		}
	};

	/**
	 * Builds share text. Title "Song", artist "A" and year "1999" give "Song (A, 1999)", followed
	 * by the URL if it is shareable. An empty title falls back to the URL, and a non-empty result
	 * is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		// Returns an empty string when the item is null, or when both title and uri are empty.
		String text = "";
		if (item != null)
		{
			String trackTitle = item.title;
			if ((trackTitle != null) && (trackTitle.length() > 0))
			{
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

				boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

				// Missing parts are skipped with their commas: title "Song", album "B" and year
				// "2001" without an artist give "Song (B, 2001)".
				if (hasArtist || hasAlbum || hasYear)
				{
					text = trackTitle + " (";

					if (hasArtist)
					{
						text += trackArtist;
						if (hasAlbum)
							text += ", " + trackAlbum;

						if (hasYear)
							text += ", " + trackYear;
					}
					else if (hasAlbum)
					{
						text += trackAlbum;
						if (hasYear)
							text += ", " + trackYear;
					}
					else if (hasYear)
						text += trackYear;

					text += ")";
				}
				else
					text = trackTitle;

				// Only remote items get the uri appended, after a single space.
				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";

					text += item.uri;
				}
			}
			else
			{
				// An untitled item uses the uri as the whole text, with no parentheses.
				trackTitle = item.uri;
				if ((trackTitle != null) && (trackTitle.length() > 0))
					text = item.uri;
			}
		}

		// A non-empty text is formatted into listening_to; an empty one stays empty so callers can
		// fall back to the app name.
		return((text.length() > 0) ? getString(R.string.listening_to, text) : "");
	}

	private void expandPlaylist()
	{
		// Build an empty playlist with the default modes, make it the
		// PlaylistManager's current playlist, and have the PlaylistManager
		// fill it from the resource arrays.

		final String FILE_NAME = "Radio68964_playlist.json";

		// The application context is used for the intent's component.
		Intent expandIntent = new Intent(
			"com.mivorio.dev396765.app378077.Radio68964.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio68964_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio68964/radio_playlist_378077_396765_68964";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The id is the class name, as for the playlist onCreate builds from resources, so both
		// paths give the same id.
		builder.id = getClass().getName();

		// The manager gets the empty playlist through its static setter before the EXPAND intent
		// is started.
		Radio68964_PlaylistManager.setCurrentPlaylist(builder.build());

		// Indicate the resource IDs for the arrays of items.

		int filesResourceId = R.array.Radio68964_track_files;
		int titlesResourceId = R.array.Radio68964_track_titles;
		int descriptionsResourceId = R.array.Radio68964_track_descriptions;
		int trackTypeResourceId = R.array.Radio68964_track_types;

		// Indicate whether to save the Playlist after expanding.

		boolean saveAfterExpanding = true;

		// Add the extras to the Intent.

		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", filesResourceId);
		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", titlesResourceId);
		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResourceId);
		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypeResourceId);

		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", FILE_NAME);
		// The manager writes FILE_NAME after expanding, so a later LOAD in onCreate or onRestart
		// can find it.
		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);

		// Start the PlaylistManager intent service.

		startService(expandIntent);

		// Display the refresh menu item progress indicator.

		updateRefreshProgress();
	}

	private boolean isPlayingPlaylist()
	{
		// False whenever the service or playlist is null; the receivers and updatePlaybackUi use
		// this to ignore playback of other playlists.
		return((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isCacheFilePresent(String path)
	{
		// False for a null or empty name or when the cache service is not bound; otherwise the
		// name is resolved through getCachedPath and the file's existence checked.
		return((audioCacheService != null) && (path != null) && (path.length() > 0) &&
			new File(audioCacheService.getCachedPath(path)).exists());
	}

	private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs the special permission checked by
		// Settings.System.canWrite; below that it is granted at install, so true is returned.
		boolean granted;
		if (Build.VERSION.SDK_INT >= 23)
			granted = Settings.System.canWrite(this);
		else
			granted = true;

		return(granted);
	}

	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True when no TelephonyManager is returned or the phone type is anything but
		// PHONE_TYPE_NONE.
		return((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return("Radio");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return(getString(R.string.Radio68964_activity_title));
	}

	private static String getEventName()
	{
		// Produces "radio_event".
		return("Radio".toLowerCase() + "_event");
	}

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	private String getTypeName(int audioType)
	{
		// Maps the three RingtoneManager types to display strings and throws
		// IllegalArgumentException for any other value.
		int stringId;
		switch (audioType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + audioType);
		}

		return(getString(stringId));
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is raised before the call, so a second onStart before the connection
		// arrives does not bind again.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			// cacheBound takes bindService's return value, so a failed bind is retried on the next
			// start.
			cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if it is not already registered, and onStop
		// unregisters it.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
			// The category matches intents sent with CATEGORY_DEFAULT.
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68964.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68964.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68964.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		// On a restart audioService still holds the reference from before onStop, so the controls
		// can refresh before the new connection; on the first start this returns at once.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// If the playlist is expandable and the PlaylistManager is not
		// busy with it, save its current state.

		if (playlistExpandable)
		{
			// Skips saving while the manager is saving or expanding.
			if (!Radio68964_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		// Cancelling with interruption lets the loops in doInBackground stop at their next
		// isCancelled check.
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Both flags are cleared so the next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these cached views makes the next use look them up again.
		trackTitleView = null;

		seekBar = null;

		// onServiceConnected restarts the progress loop and, while paused, the blink.
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		if ((blinkAnimator != null) && (timeCurrentView != null))
		{
			blinkAnimator.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// The refresh indicator is collapsed and any deferred start forgotten.
		stopRefreshing();
	}

	/**
	 * When the menu item exists, its action view is expanded at once; otherwise
	 * startProgressWhenReady is set so onCreateOptionsMenu starts it later.
	 */
	private void updateRefreshProgress()
	{
		// If the refresh item is not available yet, start the progress
		// indicator once it is.

		boolean deferStart;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			deferStart = false;
		}
		else
			deferStart = true;

		startProgressWhenReady = deferStart;
	}

	private void stopRefreshing()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		// Clears the deferred start as well, so a later onCreateOptionsMenu does not show the
		// indicator again.
		startProgressWhenReady = false;
	}

	/**
	 * The second parameter holds the list position and is stored in pendingPermissionTrack;
	 * onActivityResult resumes from both fields.
	 */
	private void requestWriteSettings(int type, int position)
	{
		// These fields let onActivityResult resume the request after the settings screen returns.
		pendingPermissionRequest = type;
		pendingPermissionTrack = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system write-settings screen for this package;
							// onActivityResult receives it under WRITE_SETTINGS_REQUEST.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// The negative button and any other choice drop the pending request.
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			});
	}

	/**
	 * pendingPermissionTrack holds the list position. Both fields stay set
	 * until the permission result or a dialog choice arrives.
	 */
	private void requestAudioAs(int requestCode, int position)
	{
		// Position 0 is a valid track, and onActivityResult only checks for -1.
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = position;

		// Without storage permission, a rationale dialog is shown first when the system asks for
		// one, otherwise the permission is requested directly; either way
		// onRequestPermissionsResult finishes the request using pendingPermissionTrack.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Reads the request code from the field, which still holds the
									// value set above while the dialog is open.
									ActivityCompat.requestPermissions(Radio68964.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			// With permission already granted, the code maps straight to a RingtoneManager type;
			// any other code does nothing, and the fields are cleared either way.
			switch (requestCode)
			{
				case PERMISSION_REQUEST_RINGTONE:
					setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_REQUEST_NOTIFICATION:
					setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_REQUEST_ALARM:
					setAudioAs(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; cancelling goes
	 * to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok_button, listener)
			.setNegativeButton(R.string.cancel_button, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The share item is shown as an action with an icon or removed altogether, and the refresh
	 * item is kept only when needRefreshAction holds.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts a progress indicator that was requested before the menu existed.
			if (startProgressWhenReady)
				updateRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass's three-argument overload receives the inflater and menu.
		return(super.onCreateOptionsMenu(inflater, menu, true));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return(false);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// A toolbarColor of -1 leaves the music controls' background unchanged.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}

		// A textColor of -1 makes applyThemeColor take the colour from the toolbar theme.
		applyThemeColor(textColor);
	}

	@Override
	protected boolean isParentReachable()
	{
		return(activityHelper.isReachable(this, "material"));
	}

	/**
	 * Permission is re-checked with canWriteSettings rather than from resultCode; if granted, the
	 * pending request continues in requestAudioAs, which may then ask for storage permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1))
					requestAudioAs(pendingPermissionRequest, pendingPermissionTrack);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Order matters: the control stub must be inflated before the buttons are looked up, and the
	 * playlist request is made after the saved dialog state is read, since that state decides the
	 * load's maximum age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio68964_activity_title);

		// setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout; a null
		// root hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			View root = stub.inflate();
			if (root == null)
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up once and gets this activity as its click listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells the recycler view that adapter changes do not change its own size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		// Get any saved track info dialog state.

		boolean showTrackInfo = false;

		// On recreation the track info texts, dialog flags, refresh flags and status text are
		// restored; a restored trackInfoItem means a fetch was pending.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Get any saved Refresh progress indicator state.

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the auto-play track, if any.

		Intent intent = getIntent();

		// -1 when the extra is absent.
		if (intent != null)
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

		autoPlayPending = false;

		// If the manager is already loading or expanding, for example across recreation, no new
		// request is started and the result arrives as a broadcast.
		if (!Radio68964_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio68964_track_types, R.array.Radio68964_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load the saved playlist regardless of its age if we will show the track info.

				long maxAge;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms; when track info is showing or pending, 0 is
				// passed instead.
				if (!showingTrackInfo && !showTrackInfo)
					maxAge = 24 * 60 * 60 * 1000;
				else
					maxAge = 0;

				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built at once from the four resource arrays, with
				// repeat OFF and the stored shuffle mode.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio68964/radio_playlist_378077_396765_68964";

				Playlist.PlaylistBuilder loaded = builder.fromResources(this,
					R.array.Radio68964_track_files,
					R.array.Radio68964_track_titles,
					R.array.Radio68964_track_descriptions,
					R.array.Radio68964_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();

				playlist = loaded.build();

				setupPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh create the flags are computed here; on recreation the values restored
			// above stand.
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio68964_track_types, R.array.Radio68964_track_files);

			// Shows the refresh progress again while an expand is still running.
			if (Radio68964_PlaylistManager.isExpanding(this))
				updateRefreshProgress();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Set the initial rotation and adjust the theme color.

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			initialRotation = display.getRotation();

		// -1 makes applyThemeColor take the colours from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Scroll position and playback state are saved on every pause.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being retained for a configuration change.
		retainingInstance = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running info task and drops the references that callbacks would use.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items from onCreateTrackMenu carry the list position as their item id; the group id
		// picks the action.
		final int position = item.getItemId();

		// Items without a position (e.g., 'Close', which passes -1) are
		// left to the superclass.

		if (position == -1)
			return(super.onContextItemSelected(item));

		int groupId = item.getGroupId();
		switch (groupId)
		{
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneAllowed)
				{
					// Write-settings permission is checked first; requestAudioAs then handles
					// storage permission and sets the sound.
					if (canWriteSettings())
						requestAudioAs(PERMISSION_REQUEST_RINGTONE, position);
					else
						requestWriteSettings(PERMISSION_REQUEST_RINGTONE, position);
				}
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						requestAudioAs(PERMISSION_REQUEST_NOTIFICATION, position);
					else
						requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, position);
				}
				break;

			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						requestAudioAs(PERMISSION_REQUEST_ALARM, position);
					else
						requestWriteSettings(PERMISSION_REQUEST_ALARM, position);
				}
				break;

			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Setting trackInfoItem before showDialog(3) lets onPrepareDialog start
						// the fetch for this item.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_SHARE:
				if (shareAllowed)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String text = getNowPlayingText(audioItem);

							// An item with no usable text falls back to the listening_to text with
							// the app name.
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;

			case CONTEXT_MENU_GROUP_DOWNLOAD_CACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each download gets a fresh request code from IdGenerator, so its
						// PendingIntent is not matched to an earlier one for another track.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylistForAutoplay = playlist;
						String title = audioItem.title;

						// The PLAY intent names the track, player type, playlist id and manager
						// prefix, and carries a pending LOAD intent for the saved playlist; the
						// cache service fires it once the download completes.
						Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);

						intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

						if (currentPlaylistForAutoplay != null)
							intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylistForAutoplay.id);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68964_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);

						Intent loadIntent = Radio68964_PlaylistManager.createLoadIntent(this, "Radio68964_playlist.json");
						intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent =
							PendingIntent.getService(this, requestCode, intent, 0);

						if (pendingIntent != null)
						{
							// Download the track, then play it.

							if (audioCacheService != null)
							{
								// A bound cache service gets the request directly; otherwise a
								// DOWNLOAD intent carries the same pending intent with auto-play
								// on.
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio68964");
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Queues without auto-play, directly when bound or through a DOWNLOAD intent with
			// AUTOPLAY false.
			case CONTEXT_MENU_GROUP_DOWNLOAD_QUEUE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);

							intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; there is no intent route here.
			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;

			case CONTEXT_MENU_GROUP_PLAY_PLAYLIST:
			case CONTEXT_MENU_GROUP_PLAY_TRACK:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio68964");
				break;

			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case CONTEXT_MENU_GROUP_PLAYLIST_PAUSE:
				if ((audioService != null) && (playlist != null))
				{
					boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isOurs && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_PLAYLIST_STOP:
				if ((audioService != null) && (playlist != null))
				{
					boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isOurs && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_PLAYLIST_RESTART:
				if ((audioService != null) && (playlist != null))
				{
					boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
					// For the current track the player is released and its stored cache progress
					// reset to 0; for any other row only the progress is reset, which needs the
					// cache service.
					boolean current = isOurs && playlist.isCurrentIndex(position);

					boolean needUpdate = false;
					if (current)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.releasePlayer();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);

						needUpdate = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);

						needUpdate = true;
					}

					// Rows are redrawn only when something changed.
					if (needUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes directly when the cache service is bound, otherwise through a DELETE intent.
			case CONTEXT_MENU_GROUP_DELETE_CACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCached(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);

							startService(intent);
						}
					}
				}
				break;

			default:
				return(super.onContextItemSelected(item));
		}

		return(true);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// If the playlist is expandable, query the PlaylistManager's status.

		if (playlistExpandable)
		{
			AdHelper.reset();

			// After a restart the manager's status decides what to do: EXPANDED expands again and
			// SAVED reloads with a one-day age limit; other statuses do nothing.
			PlaylistStatus status = Radio68964_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24-hr link cache life
				loadPlaylist(MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// trackInfoItem is saved only while a fetch is pending, because the result callbacks null
		// it.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// If we are showing track info, save the current scroll position,
		// too, of the ScrollView that contains the TextView, if possible.

		if (showingTrackInfo && (trackInfoView != null))
		{
			// The scroll position is read from the live dialog view and saved only when that view
			// is found.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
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

		// Save any saved Refresh progress indicator state.

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		// These flags let onCreate restore the refresh indicator and expandable state without
		// asking the manager again.
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The position for setAudioAs comes from pendingPermissionTrack, set before the request.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
				// grantResults is empty when the request was interrupted, so the length check
				// comes first. The position is taken from pendingPermissionTrack.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending fields are cleared for every request code, including ones passed to the
		// superclass.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not handled here fall through to the superclass.
		boolean processed = false;

		switch (item.getItemId())
		{
			// Repeat items are handled only when a playlist exists.
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					processed = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					processed = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					processed = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.refresh:
			{
				// Scroll position is saved before expanding, so setupPlaylistAdapter scrolls back
				// to it when PLAYLIST_EXPANDED arrives.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio68964");

				Analytics.trackEvent("Radio", "Refresh", null);
				processed = true;
				break;
			}

			case R.id.share:
			{
				String text = "";
				// When the service has a track, its now-playing text is shared even if it belongs
				// to another playlist; the no_track string is not shared, and a remote item's uri
				// is appended.
				if ((audioService != null) && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, trackTitle);

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null)
					{
						if (audioItem.isRemote())
						{
							if (text.length() > 0)
								text += " ";

							text += audioItem.uri;
						}
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					text = getNowPlayingText(playlist.getCurrentItem());

				// Falls back to the listening_to text with the app name when nothing else was
				// built.
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);

				processed = true;
				break;
			}

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				processed = true;
				break;

			// Only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
		}

		if (!processed)
		{
			if (!super.onOptionsItemSelected(item))
				return(false);
		}

		return(true);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			// Dialog 2 shows track info; the inflated view is kept in trackInfoView for
			// onPrepareDialog and onSaveInstanceState, and both OK and cancel clear
			// showingTrackInfo.
			case 2:
				LayoutInflater inflator = LayoutInflater.from(this);
				trackInfoView = inflator.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			// Dialog 3 is an indeterminate progress dialog; cancelling it stops the running info
			// task and drops the dialog so it is rebuilt next time.
			case 3:
				{
					ProgressDialog pd = new ProgressDialog(this);

					pd.setMessage(getString(R.string.getting_track_info));
					pd.setIndeterminate(true);
					pd.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								trackInfoItem = null;

								removeDialog(3);
							}
						}
					});

					dialog = pd;
				}
				break;

			default:
				return(super.onCreateDialog(id));
		}

		return(dialog);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			default:
				break;

			case 2:
				// Each section's heading, line and text are hidden when its value is empty and
				// shown with the value otherwise; an empty title shows track_has_no_title.
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null)
						title.setText((trackInfoTitle == null) || (trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The saved scroll is restored through post, so it runs after the
							// dialog has been laid out; only this description branch restores it.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run() { scrollView.scrollTo(0, trackInfoScrollY); }
								});
							}
						}
					}
				}
				break;

			case 3:
				// Showing dialog 3 starts the fetch; a null item dismisses the dialog on the next
				// handler turn and records an error event.
				if (trackInfoItem != null)
				{
					final AudioItem item = trackInfoItem;

					// Live streams use StreamInfoTask unless their page already failed, in which
					// case the empty info is shown at once.
					if (item.type.isLiveStream())
					{
						// Streams get their info from the server's 7.html page,
						// unless that page already failed for this stream.

						if (isUnseenHtml(item.uri))
						{
							trackInfoItem = item;
							StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.LoadListener() {
							    	@Override
							    	public void onLoaded(TrackMetadata2 info) {
									// A null result becomes the empty info, which setTrackInfo
									// treats as no information.
									if (info == null)
									{
										// An empty info is shown instead.
										info = TrackMetadata2.getEmptyStreamInfo();
									}

									showTrackInfo(item, info);
							    	}

							    	@Override
							    	public void onError(String url, int code) {
							    		// Records the failing url so isUnseenHtml rejects it on
							    		// the next request.
							    		lastBadHtml = url;
							    	}
							    });
							infoTask = task;
							task.execute(new String[] { item.uri });
						}
						else
							showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
					}
					else
					{
						// Non-stream items read media metadata; the callback clears the pending
						// fetch, dismisses the progress dialog and opens dialog 2, and a null
						// metadata leaves artist, album and year empty.
						trackInfoItem = item;
						MetadataCallback listener = new MetadataCallback() {
							@Override
							public void onMetadata(TrackMetadata metadata) {
								infoTask = null;
								trackInfoItem = null;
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

						if (item.isAsset())
						{
							MetadataLoadTask task = new MetadataLoadTask(listener);
							infoTask = task;
							try
							{
								String fileName = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// With folder "audio" and uri "a.mp3" the asset name is
								// "audio/a.mp3"; a null or empty folder leaves "a.mp3".
								String fullName = (folder != null) && !"".equals(folder) ?
									folder + "/" + fileName : fileName;

								task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullName) });
							}
							catch (IOException ex)
							{
								// If the asset cannot be opened, the fetch is dropped and the
								// progress dialog dismissed on the next handler turn.
								ex.printStackTrace();
								infoTask = null;
								trackInfoItem = null;

								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							// Items that are not assets are fetched by uri.
							RemoteInfoTask task = new RemoteInfoTask(listener);
							infoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}

					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				default:
					return;

				// Play hands our playlist to the service and starts at its current index, or 0
				// without a playlist.
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio68964");
					}
					break;

				// Pause and stop are sent whichever playlist the service is playing.
				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// Prev and next go to the service while it plays this playlist; otherwise they
				// only move the local index and redraw the rows, without playing.
				case R.id.prev:
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.advance(Playlist.AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// mode.
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;

				case R.id.indicator_repeat:
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
					// playlist or mode counts as OFF.
					Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode)
					{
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
					break;
			}
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		// Invalid positions produce an empty menu; otherwise each entry carries the position as
		// its item id for onContextItemSelected.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs a device with a phone.
			if (ringtoneAllowed && hasPhoneService())
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	// Brings the cache state of the playlist's items up to date with the
	// cached files and the AudioService's playback state.

	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * Runs in the background over the playlist: entries marked cached lose that mark when
		 * storage or the file is gone, DOWNLOADED entries become cached or NONE, QUEUED ones are
		 * queued again when downloads are allowed, and stale PLAYING or STREAMING marks become
		 * STOPPED. The current track then takes its state from the service. onPostExecute redraws
		 * the list if anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Fields are copied to locals so the loop works on one playlist and service even if
			// the fields change meanwhile.
			Playlist playlist = Radio68964.this.playlist;
			AudioService currentService = audioService;
			boolean changed = false;

			if ((playlist != null) && (audioCacheService != null))
			{
				String storageState = Environment.getExternalStorageState();
				// Storage counts as available when mounted read-write or read-only, since the
				// files only need to be read.
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (currentService != null)
				{
					boolean playingUs = playlist.isSamePlaylist(currentService.getPlaylist());
					// When the service plays another playlist, isCurrent is computed against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = playingUs ? currentService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					// The loop stops early once the task is cancelled.
					for (int index = 0; (index < count) && !isCancelled(); index++)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem == null)
							continue;

						String url = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(currentItem);

						if (audioCacheService.hasItem(url))
						{
							CacheItem cacheItem = audioCacheService.getCacheItem(url);
							if (cacheItem.cached)
							{
								// A cached entry keeps its mark only while storage is available
								// and its file exists.
								if (!(storageAvailable && isCacheFilePresent(cacheItem.fileName)))
								{
									audioCacheService.setItemCached(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download becomes cached when its file is present, and
								// otherwise goes back to NONE.
								if (storageAvailable && isCacheFilePresent(cacheItem.fileName))
									audioCacheService.setItemCached(url, true);
								else
									audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// For example, a QUEUED entry is queued again when downloads are
							// allowed, and a PLAYING entry that is not the service's current track
							// becomes STOPPED.
							if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									audioCacheService.queueDownload(audioItem.uri);
							}
							else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playingUs || !isCurrent))
							{
								audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track is marked STREAMING or PLAYING while playing and
						// PAUSED while paused; a stopped service leaves its mark as it is.
						if (playingUs && isCurrent)
						{
							if (currentService.isPlaying())
							{
								if (currentService.isStreaming())
									audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								else
									audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);

								changed = true;
							}
							else if (currentService.isPaused())
							{
								audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; entries that need no change are
					// skipped by continue, so changed stays false for them.
					int count = playlist.size();

					for (int index = 0; (index < count) && !isCancelled(); index++)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem == null)
							continue;

						String url = audioItem.uri;
						if (audioCacheService.hasItem(url))
						{
							CacheItem cacheItem = audioCacheService.getCacheItem(url);
							if (cacheItem.cached)
							{
								if (storageAvailable && isCacheFilePresent(cacheItem.fileName))
									continue;

								audioCacheService.setItemCached(url, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (storageAvailable && isCacheFilePresent(cacheItem.fileName))
									audioCacheService.setItemCached(url, true);
								else
									audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}

			return(new Boolean(changed));
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && changed && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
