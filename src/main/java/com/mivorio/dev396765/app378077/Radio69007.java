/*
 * Runs a playlist screen for radio streams and other audio tracks. It binds to a playback service
 * and an audio cache service in onStart and unbinds from both in onStop. The playlist is built
 * straight from resource arrays, or, when expandable, is loaded or expanded by a playlist manager
 * service whose broadcasts hand the finished list back; the activity then syncs it into the
 * playback service and refreshes the list view. Buttons, list taps and context menu entries become
 * intents or calls to the playback or cache service, and the playback service's local broadcasts
 * drive the title, elapsed time, play and pause buttons, and the blinking display while paused.
 * The context menu also sets ringtones through a chain of permission checks, shares "listening to"
 * text, opens a track info dialog filled by background lookups, and manages cached downloads,
 * while a background task reconciles cache flags with the files on storage.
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

public class Radio69007 extends MivorioActivity implements
		View.OnClickListener,
		AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	/**
	 * Static, so it is shared by every instance of this activity; isParentReachable is its only
	 * user here.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean initialFlag = true;

	/**
	 * -1 means the name resource is not yet resolved; onCreate resolves it once, and the share
	 * actions use it for their fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Hold the ringtone request (1 ringtone, 2 notification, 3 alarm) and its track position
	 * across the permission dialog, the system settings screen and the permission callback. -1 in
	 * either means nothing is pending, and every outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from the podcast preferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	private LocalBroadcastManager localBroadcastManager;
	private int themeColor = 0xDFFFFFFF;
	private int toolbarSwatchColor;
	private int themeAccentColor = 0xDFFFFFFF;
	/**
	 * serviceBound becomes true only in the connection callback. serviceBindPending covers the gap
	 * between bindService and that callback so onStart does not bind twice, and onStop unbinds
	 * when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Created anew on each cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set from the return value of bindService in onStart, so it is already true before the
	 * connection callback runs.
	 */
	private boolean cacheServiceBound;
	/**
	 * Gate the context menu entries. onCreateTrackMenu uses them to add entries and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped by the blink runnable on each tick; true means the next tick shows the elapsed time.
	 */
	private boolean titleVisible = false;
	/**
	 * Track info callbacks post their dialog work here, so it runs on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();
	private View trackInfoView;
	/**
	 * Filled before showDialog(2), read by onPrepareDialog to fill the info dialog, and saved in
	 * onSaveInstanceState so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose info is being looked up; non-null while the progress dialog (id 3) is in play,
	 * and saved under "GettingTrackInfo" so onCreate can tell a lookup was under way.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask2 trackInfoTask;
	/**
	 * Uri of the last stream whose info lookup failed. isNewTrackInfoHtml compares against it, and
	 * it is saved under "LastBad7Html".
	 */
	volatile String lastBadTrackInfoHtml;
	/**
	 * Mirrors the last title passed to setTrackTitle, even when the view is missing, so it can be
	 * saved and compared with the no_track text.
	 */
	private String statusText;
	/**
	 * True when the playlist comes from the manager service; it gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;
	/**
	 * Set in onCreateOptionsMenu only while the refresh entry is kept. progressPending remembers a
	 * progress request made before the menu existed, and needRefreshAction decides whether the
	 * refresh entry stays in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private int displayRotation = -1;
	private TrackInfoTask loadTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Track position from the "AutoPlayTrack" intent extra; -1 means none. It is consumed, and
	 * reset, the first time both the playlist and the bound service are present.
	 */
	private int autoPlayTrackIndex = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Connection to the playback service. On connect it shares this activity's playlist with the
	 * service, or adopts the service's copy when both describe the same playlist, and then runs
	 * any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder carries a reference to the service; the null checks below cover the case
			// where that reference yields null.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Runs right after binding so the title, elapsed time and play/pause buttons reflect
			// what the service is already doing.
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist as is. When the service already holds the
				// same playlist, its instance is kept here and given to the adapter, so the
				// current index and playback state shown match the service.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) playlistView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit track index wins over the generic auto-play flag; both are cleared
				// so auto-play happens only once per connection.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service. It names the cache file, asks for the cache data to load,
	 * and then starts a CacheSyncTask to reconcile the cache entries with the files on storage.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			String playlistName = "Radio69007_cache.dat";
			audioCacheService.requestLoad(playlistName);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio69007.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Dropping loadTask on disconnect keeps a reference from outliving the service.
			loadTask = null;
		}
	};
	// Toggles the elapsed time text on and off while playback is paused.
	private BlinkTimer progressTimer = new BlinkTimer(
			new Runnable() {

				// Started by startBlinking when playback of this playlist pauses. stopBlinking
				// stops it and forces the view visible again, so the time is never left hidden.
				@Override
				public final void run() {
					if (timeCurrentView != null) {
						TextView view;
						if (titleVisible)
							view = timeCurrentView;
						else
							view = timeCurrentView;

						int visibility;
						if (titleVisible)
							visibility = View.VISIBLE;
						else
							visibility = View.INVISIBLE;

						view.setVisibility(visibility);
						titleVisible = !titleVisible;
					}
				}
			}
			);
	/**
	 * Polls the service once a second for the position. It reposts itself only while the service
	 * reports playing, so the loop ends on its own after a pause or stop. A position of -1 means
	 * none yet and shows as "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setElapsedText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setElapsedText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				} else {
					// Without a seek bar the loop reposts on the elapsed time view instead, which
					// is also where refreshPlaybackUi and onStop add and remove it.
					int position = audioService.getPosition();
					if (position != -1)
						setElapsedText(TimeFormatter.format(position));
					else
						setElapsedText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Receives the result actions of the ringtone service; it is registered in onStart and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs hasPhoneService(), which setRingtoneFor checks again for
			// the ringtone type.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName() {
		String name = "Radio";
		String nameL = name.toLowerCase();
		String event = nameL + "_event";
		return event;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio69007_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Builds the share text. For example, title "Song", artist "A", album "B" and year "1999" give
	 * "Song (A, B, 1999)". Remote items get their uri appended after a space. With no title the
	 * uri alone is used. An empty text, as for a null item, is returned without the listening_to
	 * string.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				text = title;
				// Commas go only between parts that are present: artist and year alone give "Song
				// (A, 1999)", and year alone gives "Song (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", ";
							text += album;
						}
						if (hasYear) {
							text += ", ";
							text += year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", ";
							text += year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				// The uri is appended even when the parenthetical was added, so a remote item
				// gives "Song (A) " followed by its uri.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		String s = text.length() > 0 ? getString(R.string.listening_to, text) : "";
		return s;
	}

	/**
	 * Finds the view lazily and caches it; when the layout has no such view the text is dropped
	 * quietly.
	 */
	private void setElapsedText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * A swatch of -1 means no toolbar color is known yet, so the primary color of the toolbar
	 * theme attribute is used; any other value is used directly. The accent starts equal to that
	 * color and is replaced by the theme's accent only when the attribute resolves. The play,
	 * pause and stop icons and both texts are then tinted with the primary color.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int primaryAttrRes = R.attr.toolbar_theme;
			int primaryAttrId = ThemeUtils.resolveThemeAttr(this,
					primaryAttrRes);
			if (primaryAttrId != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this,
						primaryAttrId));
			}
		} else {
			themeColor = swatchColor;
		}
		themeAccentColor = themeColor;
		int accentAttrRes = R.attr.toolbar_theme;
		int accentAttrId = ThemeUtils.resolveThemeAttr(this,
				accentAttrRes);
		if (accentAttrId != 0) {
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this,
					accentAttrId), themeColor);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(themeColor);
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(themeColor);
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null)
			stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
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

	/**
	 * Checked against the "material" key through the shared static checker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The intent carries only the action and file name, so the playlist itself is handed over
	 * through the manager's static setter, which must happen before startService.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev396765.app378077.Radio69007.PlaylistManager.action.SAVE", null, this,
				Radio69007_PlaylistManager.class);
		String playlistName = "Radio69007_playlist.json";
		serviceIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", playlistName);
		Radio69007_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * The in-flight task and pending item are cleared at once, and the dialog work is posted to
	 * the handler so it runs there even when a background callback calls this method.
	 */
	private void showTrackInfo(final AudioItem item,
			final TrackMetadata2 metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			Runnable runnable = new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// The empty stream info object is compared by identity. With it, or with null,
					// only the item title shows and the listener section is hidden.
					if (metadata != null
							&& metadata != TrackMetadata2.getEmptyStreamInfo()) {
						String lineSeparator = System
								.getProperty("line.separator");
						String metaTrackTitle = metadata.getSongTitle();
						String theTrackTitle;
						// A stream song title is placed under the station title after two line
						// separators, for example "Station", a blank line, then "Song".
						if (metaTrackTitle.length() > 0) {
							theTrackTitle = item.title
									+ lineSeparator
									+ lineSeparator
									+ metaTrackTitle;
						} else {
							theTrackTitle = item.title;
						}
						trackInfoTitle = theTrackTitle;

						String shoutcastStatus;
						// Any non-zero status counts as online.
						if (metadata.status != 0) {
							shoutcastStatus = getString(R.string.metadata_status_online);
						} else {
							shoutcastStatus = getString(R.string.metadata_status_offline);
						}
						String shoutcastInfo = shoutcastStatus + lineSeparator
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners,
								metadata.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate,
								metadata.bitrate);

						trackInfoShoutcast = shoutcastInfo;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream info has no artist, album or year, so those sections are emptied and
					// onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The fields must be set before this call, because showDialog runs
					// onPrepareDialog, which reads them.
					showDialog(2);
					String msg;
					// The analytics label records whether the uri differs from the last failed
					// lookup.
					if (isNewTrackInfoHtml(item.uri)) {
						msg = "Valid 7.html";
					} else {
						msg = "Invalid 7.html";
					}
					Analytics.trackEvent("Radio", "Show Track Info", msg);
				}
			};
			handler.post(runnable);
		}
	}

	/**
	 * Applies the mode to both this playlist and the service's playlist, then stores it under
	 * "PLAYLIST_MODE", which getPlaylistMode reads first. A null or empty message, as from the
	 * options menu, changes the mode without a toast.
	 */
	private void setPlaybackMode(Playlist.ShuffleMode mode, String theMessage) {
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
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}
		if (theMessage != null && theMessage.length() > 0) {
			showToast(theMessage);
		}
	}

	/**
	 * Updates the service, this playlist and the "REPEAT_MODE" preference. A playlist that later
	 * arrives from the manager has its repeat mode reset to OFF in PlaylistManagerReceiver
	 * regardless of this value.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String theMessage) {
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
				editor.putString("REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}
		if (theMessage != null && theMessage.length() > 0) {
			showToast(theMessage);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the button id it receives.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, clickListener).setNegativeButton(R.string.cancel_button, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when the service is playing this playlist; in every other case,
	 * such as playing another playlist, the play button shows instead.
	 */
	private void updatePlaybackControls(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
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
	 * False for a missing cache service or an empty name, so callers can pass entries without a
	 * file.
	 */
	private boolean isCachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Stores the request, then asks the user to open the system screen that grants write-settings
	 * access to this package. The screen is started with request code 50, which onActivityResult
	 * uses to resume the ringtone request; declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(
			final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
						int mRequestWriteSettingsCode = 50;
						startActivityForResult(intent, mRequestWriteSettingsCode);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						// cancelled.
						pendingRequestCode = -1;
						// Clears the pending pair so a later settings result does not replay this
						// request.
						pendingTrackIndex = -1;
					}
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// cancelled.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, clickListener, cancelListener);
	}

	/**
	 * Requires the write-external-storage permission. Without it, a rationale dialog or a direct
	 * request follows, and the ringtone code (1, 2 or 3) doubles as the permission request code so
	 * onRequestPermissionsResult can pick the type. With it, the type is applied at once and the
	 * pending pair cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(
						R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
											  int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE};
								// pendingRequestCode still holds the requestCode stored above, so
								// the permission result arrives under the same 1, 2 or 3 code.
								ActivityCompat.requestPermissions(
										Radio69007.this,
										permissions, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// cancelled.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, clickListener, cancelListener);
			} else {
				String[] permissions = new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions,
						requestCode);
			}
		} else {
			// Maps the request code to a ringtone type: 1 ringtone, 2 notification, 3 alarm. Any
			// other code does nothing but still clears the pending pair below.
			switch (requestCode) {
				case 1:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
	 * and a phone for the ringtone type. The first failing check shows its own toast; when all
	 * pass, the item, the playlist folder and the type go to SetRingtoneService.
	 */
	private void setRingtoneFor(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Notification and alarm sounds skip the phone check, so a device without
						// telephony can still set them.
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent msgIntent = new Intent(this,
									SetRingtoneService.class);
							msgIntent
									.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM",
											item);
							msgIntent
									.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER",
											playlist.folder);
							msgIntent
									.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE",
											type);
							startService(msgIntent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneLabel(type)),
								Toast.LENGTH_LONG).show();
					}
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
							getRingtoneLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the adapter on first use and later only swaps its playlist. It restores the scroll
	 * position saved as "listIndex" by savePlaybackState, then runs any pending auto-play once the
	 * service is bound.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			Context context = this;
			Playlist list = playlist;
			int rowId = R.layout.audio_list_row_radio69007;
			AudioListAdapter.TrackClickListener clickListener
					= this;
			AudioListAdapter.TrackMenuListener menuListener
					= this;
			AudioListAdapter adapter = new AudioListAdapter(context,
					clickListener, menuListener, list,
					rowId);
			playlistView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) playlistView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int prevIndex = prefs.getInt("listIndex", 0);
			if (playlistLayoutManager != null) {
				playlistLayoutManager.scrollToPosition(prevIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isPlayingThisList = playlist
						.isSamePlaylist(servicePlaylist);

				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist. A service paused on this playlist keeps its paused track, and a
				// playing service is left alone; the request is dropped either way.
				boolean playThis = audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingThisList);

				if (playThis) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isPlayingThisList = playlist
						.isSamePlaylist(servicePlaylist);

				boolean playThis = audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingThisList);

				if (playThis) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Builds a playlist with the same path, modes and id as onCreate uses and hands it over
	 * through the static setter, since the intent carries only resource array ids and the file
	 * name. SAVE_AFTER_EXPANDING asks the manager to write the file once expansion finishes, and
	 * the refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev396765.app378077.Radio69007.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Radio69007_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
				this);
		builder.path = "Radio69007/radio_playlist_378077_396765_69007";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist playlistNext = builder.build();
		Radio69007_PlaylistManager
				.setCurrentPlaylist(playlistNext);
		serviceIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio69007_track_files);
		serviceIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio69007_track_titles);
		serviceIntent
				.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Radio69007_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio69007_track_types);
		serviceIntent
				.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
						"Radio69007_playlist.json");
		serviceIntent
				.putExtra(
						"com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(serviceIntent);
		startRefreshProgress();
	}

	/**
	 * Uses a shared file name, so the shuffle and repeat preferences written here are the ones
	 * every screen using this name reads.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev396765.app378077.AudioActivity",
				Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Throws for any type other than the three ringtone types; every call here passes one of those
	 * three.
	 */
	private String getRingtoneLabel(int type) {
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
				throw new IllegalArgumentException("Invalid type: "
						+ type);
		}
		String label = getString(resId);
		return label;
	}

	/**
	 * Before Android 6.0 there is no runtime write-settings grant, so the result is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A missing telephony service counts as having a phone; only an explicit PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		boolean hasPhone = telManager == null
				|| telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhone;
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state still carries the
	 * title.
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
	 * Before the options menu exists there is no item to expand, so the request is remembered in
	 * progressPending and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Saves the top fully visible row; NO_POSITION, which occurs when no row is fully visible, is
	 * stored as 0. The playlist's state and current index are saved too, and nothing is written
	 * when the layout manager is null.
	 */
	private void savePlaybackState() {
		if (playlistLayoutManager != null) {
			int topPos = playlistLayoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (topPos == RecyclerView.NO_POSITION) {
				topPos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topPos);
					if (playlist != null) {
						String modeName = playlist.playbackState.name();
						editor.putString(
								"playerState", modeName);
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Acts only when the service is playing this playlist. The title is set only while
	 * trackTitleView is still unresolved, which playTrack arranges by nulling it. The progress
	 * loop is removed before it is reposted, so repeated calls never run two loops at once.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setElapsedText(position == -1 ? "0:00"
						: TimeFormatter.format(position));
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setElapsedText("0:00");
			}
			updatePlaybackControls(audioService.isPlaying());
		}
	}

	/**
	 * False whenever either side is missing, so callers can use it as a null guard for
	 * audioService.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThis = audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return playingThis;
	}

	/**
	 * Does nothing until the time view exists; otherwise it stops the timer and leaves the time
	 * visible.
	 */
	private void stopBlinking() {
		if (progressTimer != null && timeCurrentView != null) {
			progressTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setElapsedText("0:00");
	}

	/**
	 * Hands a reloaded playlist to the service without losing its place. When the service's old
	 * playlist does not match this activity's playlist, the new list replaces it only if the two
	 * describe the same playlist; the current index is kept when it still points at the playing
	 * item, and otherwise the playing item is looked up in the new list, first by item and then by
	 * uri. The new list also takes the service's playback state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						// The service is on another playlist, so it keeps that playlist and is not
						// touched.
						return;
					}
					int newIndex = oldPlaylist.getCurrentIndex();
					// Example: old index 3 still holds the playing item, so 3 is kept; if the item
					// moved, the lookup in the new list might give 5, and -1 leaves the new list's
					// index unchanged.
					if (newIndex == -1 || !AudioItem.areSame(oldPlaylist
							.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The item comes from the adapter, so playlistView must already be set up. The service is
	 * given this playlist before the play intent carries the index, and trackTitleView is nulled
	 * so the next refreshPlaybackUi writes the new title. If the service is not bound yet, the
	 * bind completes later and onServiceConnected refreshes the screen.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) playlistView
				.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				String action = audioService.getPlayAction();
				Intent serviceIntent = new Intent(
						action, null, this,
						audioService.getClass());
				serviceIntent
						.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
				startService(serviceIntent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindPending = true;
					bindService(serviceIntent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * One Toast instance is reused, so a new message replaces the one on screen instead of queuing
	 * behind it.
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
	 * A null uri counts as not new; a null last-failed uri makes every non-null uri new.
	 */
	private boolean isNewTrackInfoHtml(String uri) {
		boolean newTrackHtml = uri != null && !uri.equals(lastBadTrackInfoHtml);
		return newTrackHtml;
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio69007");
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Only
	 * if access was granted and a request is still pending is the storage permission step retried;
	 * otherwise the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent intent) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1
							&& pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingRequestCode,
								pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play restarts the service at this playlist's current index, or 0 without a playlist.
	 * Previous and next go to the service only when it is playing this playlist; otherwise they
	 * move the local cursor and redraw the list, and with no playlist they show an error toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int viewId = v.getId();
		Intent serviceIntent;
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				String action = audioService.getPlayAction();
				serviceIntent = new Intent(action, null, this,
						audioService.getClass());
				int trackIndex;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				} else {
					trackIndex = 0;
				}
				serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
						trackIndex);
				serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE",
						3);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio69007");
			}
			return;
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				String action = audioService.getPauseAction();
				serviceIntent = new Intent(action, null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			return;
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				String action = audioService.getStopAction();
				serviceIntent = new Intent(action, null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			return;
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				String action = audioService.getPreviousAction();
				serviceIntent = new Intent(action, null, this,
						audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return;
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				String action = audioService.getNextAction();
				serviceIntent = new Intent(action, null, this,
						audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return;
		} else if (viewId == R.id.indicator_shuffle) {
			// The stored preference decides the current state, so the toggle follows what was last
			// saved rather than the playlist field.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String theMessage = getString(R.string.audio_shuffle_is_on);
				setPlaybackMode(shuffleMode, theMessage);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String theMessage = getString(R.string.audio_shuffle_is_off);
				setPlaybackMode(shuffleMode, theMessage);
			}
			return;
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing playlist or
			// mode counts as OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			Playlist.RepeatMode nextMode;
			String theMessage;
			switch (repeatMode) {
				case OFF:
					nextMode = Playlist.RepeatMode.ONE_TRACK;
					theMessage = getString(R.string.repeating_current_song);
					setRepeatMode(nextMode, theMessage);
					break;
				case ONE_TRACK:
					nextMode = Playlist.RepeatMode.ALL_TRACKS;
					theMessage = getString(R.string.repeating_all_songs);
					setRepeatMode(nextMode, theMessage);
					break;
				case ALL_TRACKS:
					nextMode = Playlist.RepeatMode.OFF;
					theMessage = getString(R.string.repeat_is_off);
					setRepeatMode(nextMode, theMessage);
					break;
				default:
					break;
			}
			return;
		}
	}

	/**
	 * The item id is the track position and the group id the action, as set up by
	 * onCreateTrackMenu and the adapter's menus; an id of -1 goes to the superclass. Only group 11
	 * (once a download has started), 14 and 15 log a play event.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		boolean logPlay = false;
		int groupId = item.getGroupId();
		Intent intent;
		switch (groupId) {
			case 1:
				// Write-settings access is checked first, then the storage permission inside
				// setRingtoneWithPermission, and only then is the ringtone service started.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4: {
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String listeningText = buildListeningText(audioItem);
							// An item with neither title nor uri yields empty text, so the app
							// name is shared instead.
							if (listeningText.length() == 0) {
								String applicationTitle = AppInfo.getAppName(this,
										appNameResId);
								listeningText = getString(R.string.listening_to,
										applicationTitle);
							}
							String shareText = listeningText;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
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
			}
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// pendingTrackItem must be set before showDialog(3), because
						// onPrepareDialog reads it to start the lookup.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 14:
			case 15:
				playTrack(index);
				logPlay = true;
				break;
			case 16:
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing; otherwise they do nothing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					String action = audioService.getPauseAction();
					intent = new Intent(action, null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					String action = audioService.getStopAction();
					intent = new Intent(action, null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// For the current track, the player is also released before the saved progress is
				// reset to 0. For other tracks, only the cache progress is reset, which needs the
				// bound cache service. The list is redrawn only when something was reset.
				if (audioService != null && playlist != null) {
					boolean cleared = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						cleared = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						cleared = true;
					}
					if (cleared) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Builds a play request for after the download: a PendingIntent carrying the
					// track index, player type, playlist id, manager action prefix, title, and a
					// nested PendingIntent that reloads the playlist file. Each PendingIntent gets
					// its own request code from IdGenerator, so they do not replace one another.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int nextRequestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
								index);
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
								Radio69007_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
						}
						Intent loadIntent = Radio69007_PlaylistManager.createLoadIntent(this,
								"Radio69007_playlist.json");
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent result = PendingIntent.getService(this, nextRequestCode, playIntent, 0);
						// With the cache service bound the download is started directly; otherwise
						// a DOWNLOAD intent with AUTOPLAY set carries the play request to the
						// service.
						if (result != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, result);
							} else {
								intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY",
										true);
								intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT",
										result);
								startService(intent);
							}
							logPlay = true;
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Queues the download without auto-play; live streams and items that are
						// not downloadable are skipped without a message.
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri);
							} else {
								Intent nextIntent = new Intent(
										"com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								nextIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI",
										audioItem.uri);
								nextIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY",
										false);
								startService(nextIntent);
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback as there
				// is for download and delete.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							intent = new Intent(
									"com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev396765.app378077.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		if (logPlay) {
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio69007");
		}
		return true;
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons and sets up the list, then
	 * restores saved dialog and title state and reads the auto-play extra. The playlist comes from
	 * one of three paths: a load request to the manager when the playlist is expandable, a direct
	 * build from resource arrays when it is not, or, when the manager is already busy, waiting for
	 * its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Radio69007_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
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
		playlistView = (RecyclerView) findViewById(
				R.id.recycler);
		playlistView.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean gettingTrackInfo = false;
		// Restores the track info fields; a saved pending item means a lookup was under way when
		// the activity was destroyed.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadTrackInfoHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack",
					-1);
			intent.getBooleanExtra("fromNotification",
					false);
		}
		autoPlayPending = false;
		if (!Radio69007_PlaylistManager
				.isLoadingOrExpanding(this)) {
			int typesResId = R.array.Radio69007_track_types;
			int filesResId = R.array.Radio69007_track_files;
			playlistExpandable = Playlist.isExpandable(this,
					typesResId, filesResId);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;
				// A max age of 0 is sent when track info is showing or pending, and one day
				// (86400000 ms) otherwise.
				if (showingTrackInfo || gettingTrackInfo) {
					maxAgeMillis = 0;
				} else {
					maxAgeMillis = 86400000L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.path = "Radio69007/radio_playlist_378077_396765_69007";
				int filesResId2 = R.array.Radio69007_track_files;
				int titlesResId = R.array.Radio69007_track_titles;
				int descResId = R.array.Radio69007_track_descriptions;
				int typesResId2 = R.array.Radio69007_track_types;
				builder = builder.fromResources(this, filesResId2,
						titlesResId, descResId, typesResId2);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// When the manager is busy, expandability is recomputed only on a fresh start; after
			// recreation the saved values are kept. An expansion in progress shows the refresh
			// progress.
			if (savedInstanceState == null) {
				int typesResId = R.array.Radio69007_track_types;
				int filesResId = R.array.Radio69007_track_files;
				playlistExpandable = Playlist.isExpandable(this,
						typesResId, filesResId);
				needRefreshAction = playlistExpandable;
			}
			if (Radio69007_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Lets the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager)
				getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager
				.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info; both of its exits clear showingTrackInfo, so a later save does
	 * not try to reopen it. Dialog 3 is the indeterminate progress shown during a lookup;
	 * cancelling it cancels the task and removes the dialog so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				View infoView = factory.inflate(
						R.layout.audio_track_info, null);
				trackInfoView = infoView;
				AlertDialog infoDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(infoView)
						.setPositiveButton(R.string.ok_button,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int whichButton) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						).create();
				return infoDialog;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(
						this);
				progressDialog
						.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(
											DialogInterface dialog) {
										if (trackInfoTask != null) {
											trackInfoTask.cancel(true);
											trackInfoTask = null;
											pendingTrackItem = null;
											removeDialog(3);
										}
									}
								});
				return progressDialog;
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share entry becomes an always-visible action when sharing is enabled and is removed
	 * otherwise. The refresh entry is kept only when needRefreshAction is set, and a deferred
	 * progress request is replayed once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		int menuId = R.menu.radio_list_options_menu;
		inflater.inflate(menuId, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			int shareId = R.id.share;
			menu.removeItem(shareId);
		}
		if (needRefreshAction) {
			int refreshId = R.id.refresh;
			refreshMenuItem = menu.findItem(refreshId);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			int refreshId = R.id.refresh;
			menu.removeItem(refreshId);
		}
		// The call goes to an overload in the base class that takes the inflater and a flag.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup so its callback cannot post dialog work after the activity is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * A chosen color of -1 leaves the controls background unchanged. The contrasting color tints
	 * the icons and text, and a value of -1 falls back to the theme color inside applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int chosenColor,
										   int contrastingColor) {
		if (chosenColor != -1) {
			toolbarSwatchColor = chosenColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				int color = toolbarSwatchColor;
				controls.setBackgroundColor(color);
			}
		}
		applyThemeColors(contrastingColor);
	}

	/**
	 * The manager uses the max age to decide whether the saved file is fresh enough; the outcome
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev396765.app378077.Radio69007.PlaylistManager.action.LOAD", null, this,
				Radio69007_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
				"Radio69007_playlist.json");
		loadIntent.putExtra(
				"com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * The shuffle entries leave handled false, so super.onOptionsItemSelected also receives them.
	 * The repeat entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this,
					R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaybackMode(shuffleMode, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaybackMode(shuffleMode, null);
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				String action = audioService.getStopAction();
				intent = new Intent(action, null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (itemId == R.id.refresh) {
			// Saves the list position before expanding, so refreshPlaylistView can scroll back to
			// it when the expanded list arrives.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio69007");
			Analytics.trackEvent("Radio", "Refresh", null);
			handled = true;
		} else if (itemId == R.id.share) {
			String text = "";
			// A track in the service takes priority: its now-playing text, unless that text is the
			// no_track placeholder, followed by the uri for remote items. Otherwise the local
			// current item is described, and empty text falls back to the app name.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0) {
					String noTrack = getString(R.string.no_track);
					if (!trackTitle.equals(noTrack)) {
						text = getString(R.string.listening_to, trackTitle);
					}
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item2 = playlist.getCurrentItem();
				String listeningText = buildListeningText(item2);
				text = listeningText;
			}
			if (text.length() == 0) {
				String applicationTitle = AppInfo.getAppName(this,
						appNameResId);
				String listeningText = getString(R.string.listening_to,
						applicationTitle);
				text = listeningText;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
		}
		if (!handled) {
			boolean isHandled = super.onOptionsItemSelected(item);
			return isHandled;
		} else {
			return true;
		}
	}

	/**
	 * Saves the scroll position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each section is shown only when its text is non-empty, and the saved scroll
	 * offset is posted so it applies after layout. For dialog 3, the lookup for pendingTrackItem
	 * starts: stream info for live streams, tags read from the asset file for assets, and a remote
	 * lookup for anything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				View labelView, lineView;

				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					tv.setText(title);
				}

				labelView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				labelView =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							Runnable runnable = new Runnable() {

								@Override
								public final void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							};
							scroller.post(runnable);
						}
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose uri last failed skips the lookup and shows the empty info at
					// once.
					if (isNewTrackInfoHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask.LoadListener streamCallback
								= new StreamInfoTask.LoadListener() {
							@Override
							public final void onLoaded(
									TrackMetadata2 streamInfo) {
								showTrackInfo(item, streamInfo);
							}

							@Override
							public final void onError(String url, int code) {
								// A failed lookup records the uri, so the next request for
								// the same stream skips the lookup.
								lastBadTrackInfoHtml = item.uri;
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
						// Stored so cancelling the progress dialog or destroying the activity can
						// cancel it.
						trackInfoTask = streamInfoTask;
						String[] params = new String[]{item.uri};
						streamInfoTask.execute(params);
					} else {
						showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
					}
				} else {
					pendingTrackItem = item;
					MetadataCallback metadataCallback = new MetadataCallback() {
						@Override
						public final void onMetadata(
								final TrackMetadata metadata) {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								Runnable runnable = new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										// A null result from the metadata task leaves artist,
										// album and year empty.
										trackInfoTitle = item.title;
										trackInfoArtist = metadata != null ? metadata.artist : "";
										trackInfoAlbum = metadata != null ? metadata.album : "";
										trackInfoYear = metadata != null ? metadata.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								};
								handler.post(runnable);
							}
						}
					};
					if (item.isAsset()) {
						MetadataLoadTask metadataTask = new MetadataLoadTask(
								metadataCallback);
						trackInfoTask = metadataTask;

						try {
							String fileName = item.uri;
							String baseFolder = this.playlist != null ? this.playlist.folder : null;
							String assetPath;
							// The asset path joins the playlist folder and the item uri with "/",
							// as in folder "radio" and uri "a.mp3" giving "radio/a.mp3"; with no
							// folder the uri is used alone.
							if (baseFolder != null && !"".equals(baseFolder)) {
								assetPath = baseFolder + "/" + fileName;
							} else {
								assetPath = fileName;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
							metadataTask.execute(new AssetFileDescriptor[]{assetFd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								Runnable runnable = new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
									}
								};
								handler.post(runnable);
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(metadataCallback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without an item, the progress dialog is removed and an error toast shown, both
				// on the handler.
				if (handler != null) {
					Runnable runnable = new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Radio69007.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					};
					handler.post(runnable);
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A stored name is parsed with valueOf, which throws for a name that is not a ShuffleMode
	 * constant. Without a stored value, the mode comes from this playlist, then from the service,
	 * and finally defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode
				= stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Codes 1 to 3 are the ringtone request codes used in setRingtoneWithPermission; a granted
	 * result applies the matching type to the stored track. The pending pair is cleared after
	 * every result, including denials and other codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager
							.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager
							.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager
							.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only for expandable playlists: a status of EXPANDED re-expands, SAVED reloads the file with
	 * a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio69007_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	/**
	 * Records that a configuration change is retaining this instance; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog is showing;
	 * otherwise the saved value is left out and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState
				.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service unless it is bound or a bind is pending, and binds the cache
	 * service when not yet bound. Each receiver is registered only when its field is null, and
	 * onStop unregisters and nulls it, so each is registered at most once per start. The final
	 * refresh covers a service that was already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent serviceIntent = new Intent(
					"com.mivorio.dev396765.app378077.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE",
					3);
			bindService(serviceIntent,
					audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
			String category = Intent.CATEGORY_DEFAULT;
			filter.addCategory(category);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
			String category = Intent.CATEGORY_DEFAULT;
			filter.addCategory(category);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app378077.Radio69007.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio69007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio69007.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio69007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio69007.PlaylistManager.broadcast.ERROR");
			String category = Intent.CATEGORY_DEFAULT;
			filter.addCategory(category);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync task, unbinds both services and unregisters the receivers. Cached views are dropped and
	 * the progress loop, blinking and refresh progress are stopped, so nothing keeps running while
	 * stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio69007_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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
		trackTitleView = null;
		seekBar = null;
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressRunnable);
		stopBlinking();
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Handles the manager's results. A loaded or expanded list replaces this playlist with repeat
	 * reset to OFF and shuffle taken from preferences, then is synced to the service and shown. A
	 * list that could not be loaded triggers an expansion, and an ERROR broadcast stops the
	 * refresh progress only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app378077.Radio69007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so the check compares the
				// service's list with the previous playlist.
				boolean setAudioServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist thePlaylist = Radio69007_PlaylistManager
						.getCurrentPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// A loaded list is saved again here; an expanded list is not, since
					// expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					if (setAudioServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState()
								== AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev396765.app378077.Radio69007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
					action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app378077.Radio69007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action)) {
				boolean setAudioServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist thePlaylist = Radio69007_PlaylistManager
						.getCurrentPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (setAudioServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev396765.app378077.Radio69007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev396765.app378077.Radio69007.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status;
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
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
	 * Ignores everything unless the service is playing this playlist, then updates the title,
	 * elapsed time, buttons and blinking from the broadcast. A state change also redraws the list
	 * so row indicators follow the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE",
						0);
				// valueOf throws for a state name that is not a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							String trackTitle = audioService
									.getNowPlayingText();
							setTrackTitle(trackTitle);
						}
						updatePlaybackControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setElapsedText("0:00");
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlaybackControls(false);
						stopBlinking();
						// A title showing the no_track text is kept; any other title is cleared
						// when playback stops.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlaybackControls(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlaybackControls(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(
					action)) {
				if (seekBar != null) {
					int position = intent
							.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String text = TimeFormatter.format(position);
					setElapsedText(text);
				} else {
					int position = intent
							.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					String text = TimeFormatter.format(position);
					setElapsedText(text);
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent
						.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track text. While the service is stopped, other text
				// is blanked unless the current title is already the no_track text.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState state =
								audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Stopped) {
							String noTrack = getString(R.string.no_track);
							if (statusText != null
									&& !statusText.equals(noTrack)) {
								trackTitle = "";
							}
						}
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles cache entries with this playlist and the files on storage. Entries marked cached
	 * lose the flag when storage is unreadable or the file is gone, and downloaded entries gain
	 * the flag or drop to NONE. With a bound service, queued downloads are requeued when
	 * downloading is allowed, stale playing or streaming marks become STOPPED, and the current
	 * track gets STREAMING, PLAYING or PAUSED. The loops check isCancelled each pass.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio69007 activity;

		CacheSyncTask() {
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			AudioService currentService = activity.audioService;
			boolean modified = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				String storageState = Environment.getExternalStorageState();
				boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				// Read once before the loop, so a network change during the pass is not seen until
				// the next sync.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (currentService != null) {
					boolean currentMatch = currentPlaylist.isSamePlaylist(currentService
							.getPlaylist());
					AudioItem playingItem;
					if (currentMatch) {
						playingItem = currentService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem info = currentPlaylist.getItem(i);
						if (info != null) {
							String uri = info.uri;
							boolean isCurrentItem = info.isSameAs(playingItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// An entry stays marked cached only while storage is readable
									// and while its file still exists. Anything else clears the cached flag.
									if (!(storageReadable && activity.isCachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemCached(uri, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && activity.isCachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Requeues only when downloading is allowed and the item can be
								// downloaded and is not a live stream; otherwise the entry stays
								// QUEUED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (info.isDownloadable() && !info.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(info.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!currentMatch || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// Only the item the service is on gets a live state; a service that is
							// neither playing nor paused leaves it as set above.
							if (currentMatch && isCurrentItem) {
								if (currentService.isPlaying()) {
									if (currentService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (currentService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service, only the cached flag and the DOWNLOADED
					// state are reconciled; playing marks are left as they are.
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem info = currentPlaylist.getItem(i);
						if (info != null) {
							String uri = info.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageReadable && activity.isCachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && activity.isCachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}
			// True when any entry changed, so onPostExecute redraws the list only in that case.
			return new Boolean(modified);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			// A cancelled task never touches the list, even when it changed entries before being
			// cancelled.
			if (!isCancelled() && modified) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
