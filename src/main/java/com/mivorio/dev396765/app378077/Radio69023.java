/*
 * Runs a radio-style screen that shows a playlist of tracks in a RecyclerView through
 * AudioListAdapter and turns button presses and menu picks into start intents for AudioService.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers,
 * and onStop undoes all of that, saving an expandable playlist first. When the playback connection
 * comes up, the screen either adopts the service's playlist, if it is the same one, or hands its
 * own playlist to the service, then runs any pending auto-play. Radio69023_PlaylistManager loads,
 * expands and saves the playlist in the background, and its broadcasts replace the playlist field
 * and redraw the list. The context menu offers track info, ringtone, notification and alarm
 * sounds, and sharing; the permission round trips for the sounds keep their state in
 * pendingRequestCode and pendingPermissionTrack.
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
 * Implements both track listeners and the click listener itself, so the adapter created in
 * refreshList and the buttons wired in onCreate all call back into this one activity.
 */
public class Radio69023 extends MivorioActivity
	implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	/**
	 * Context-menu group ids. onCreateTrackMenu adds entries under groups 1, 2, 3, 4 and 6, using
	 * the track position as the item id, and onContextItemSelected switches on the group to pick
	 * the action.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Groups 11 to 19 select the download, cache, play, pause, stop, uncache and delete actions in
	 * onContextItemSelected; in each of them the item id is taken as the track position.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CACHE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PREPARE = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_UNCACHE = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Ids of the managed dialogs: onCreateDialog builds them, onPrepareDialog fills them each time
	 * they are shown, and removeDialog discards them so they are built again next time.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * Written to audioService.playerType, and sent as the PLAYER_TYPE extra, each time this screen
	 * hands its playlist to the service or starts it.
	 */
	private static final int RADIO_PLAYER_TYPE = 3;

	private static boolean controlsEnabled = true;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated view of the track info dialog; onPrepareDialog fills its fields, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView. showTrackInfo resets it to 0 for each new
	 * result, onSaveInstanceState saves it only while the dialog is up, and onPrepareDialog
	 * applies it with a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * Texts of the info dialog. setTrackInfoFields fills them, onPrepareDialog shows or hides each
	 * section by whether its text is empty, and the bundle carries them across recreation so the
	 * dialog can be rebuilt after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. The context menu sets it before showing PROGRESS_DIALOG,
	 * and it is cleared when a result arrives or the fetch is cancelled. It is also saved in the
	 * bundle, so a recreated screen knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch, if any; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask2 trackInfoTask;
	/**
	 * URL of the last live stream whose info query called onError. isNewBadHtml compares against
	 * it, and it survives recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources describe a playlist that Radio69023_PlaylistManager expands.
	 * It decides whether onCreate loads through the manager, whether onStop saves and whether
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service exist; onServiceConnected
	 * and refreshList clear it after acting on it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item whose action view shows progress while the playlist expands; it stays null
	 * until onCreateOptionsMenu runs, and it is null when needRefreshAction is false.
	 */
	private MenuItem refreshItem;
	/**
	 * Set by showRefreshAction when the refresh item did not exist yet; onCreateOptionsMenu
	 * replays the request, and the flag survives recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. onCreate sets it only for expandable
	 * playlists, and it is restored from the bundle on recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * True from the moment the info dialog is shown until OK or cancel dismisses it.
	 * onPrepareDialog fills the dialog only while it holds, and onCreate asks for a playlist with
	 * a maximum age of 0 while it holds.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private TrackInfoTask cacheTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Resolved once in onCreate; the share actions use the app name it points to as fallback text
	 * when an item yields no text.
	 */
	int appNameResId = -1;

	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;

	private static final int WRITE_SETTINGS_ACTIVITY = 50;

	/**
	 * Request code and track index of a sound action that is waiting on storage permission or on
	 * the write-settings screen. A value of -1 means nothing is pending, and both fields return to
	 * -1 once the flow finishes or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionTrack = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Reused by showToast, so each new message replaces the text of a single Toast instead of
	 * creating another Toast every time.
	 */
	private Toast toast = null;

	/**
	 * ARGB colors that start as translucent white; applyToolbarTheme overwrites both from the
	 * toolbar theme or from a given tint.
	 */
	private int themeColor = 0xdfffffff;
	private int toolbarTint = 0xdfffffff;

	/**
	 * serviceBinding marks a bindService call in flight so onStart does not bind twice; onStop
	 * unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Switches for the context-menu entries. The three sound entries start off and sharing starts
	 * on, and onContextItemSelected checks the same switch again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * Keeps the share action in the options menu and pins it to the toolbar; when false, the item
	 * is removed.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility the time view gets on the next blink tick; each tick flips it.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run on the UI thread, where dialogs can be changed.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once, when
	 * the service connects or when refreshList runs with both service and playlist present, and is
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. The binder carries a reference to the service object, which is
	 * read directly so this screen can call the service's methods and fields.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Later steps test audioService for null again instead of relying on this result.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Refreshes the title, time and buttons from the service before any playlist swap
			// happens.
			updatePlaybackUi();

			// if previously paused, start blinking
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Reconciles the two playlists. If the service already holds a non-empty playlist that
			// isSamePlaylist with this screen's, the service's object is adopted so both share one
			// index and state. If the service holds none, or an empty one, it is given this
			// screen's playlist. A different non-empty playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);
				}

				// A track requested at launch wins over autoPlayPending; the return skips the
				// second check because both requests are cleared here.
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

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. Once it connects, it points the cache service at its data
	 * files and starts CacheSyncTask, which reconciles the cache records with this playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio69023_cache.dat");
			// The task reads playlist, audioService and audioCacheService through owner when it
			// runs, so it sees whatever the activity holds at that time; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Radio69023.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clears the bound flag so the next onStart binds again.
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible. startBlinking runs it while
	 * playback is paused, and stopBlinking stops it and leaves the view visible.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (timeBlinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		});

	/**
	 * Polls the service position once a second while it plays. It writes the position to the seek
	 * bar, when one is cached, and to the time text. It reposts itself only while isPlaying is
	 * true, so pausing or stopping ends the loop without extra cleanup.
	 */
	private Runnable progressRunner = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 means the service has no position, and the time reads 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000L);
					}
					return;
				}
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressRunner, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text for an item: the title, then the album, artist and year that are present
	 * in parentheses, then the URI for remote items. With no title it falls back to the URI. For
	 * example, title T with artist A, year 1999 and no album gives "T (A, 1999)", and a remote
	 * item adds a space and its URI. A null item, or one with neither title nor URI, gives an
	 * empty string, which callers replace with the app name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				boolean hasAlbum = (album != null && album.length() > 0);
				String artist = item.artist;
				boolean hasArtist = (artist != null && artist.length() > 0);
				String year = item.year;
				boolean hasYear = (year != null && year.length() > 0);

				result = item.title;
				if (hasAlbum || hasArtist || hasYear) {
					result += " (";
					if (hasAlbum) {
						result += album;
						if (hasArtist) {
							result += ", " + artist;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasArtist) {
						result += artist;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				}

				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				result = item.uri;
			}
		}
		// A non-empty result goes through the listening_to format string; an empty one stays empty.
		String message = result.length() > 0 ? getString(R.string.listening_to, result) : "";
		return message;
	}

	/**
	 * Checks storage write permission before setting a sound. When the permission is already held,
	 * the sound is set at once. Otherwise either a rationale dialog appears, whose OK asks the
	 * system, or the system is asked directly. The answer then arrives in
	 * onRequestPermissionsResult, which reads the track index saved here.
	 */
	private void requestRingtonePermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		// The RingtoneManager type is derived from the request code.
		pendingPermissionTrack = trackIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				// explain why storage access is needed before asking for it
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// The negative button, or any other button, drops the pending
								// request; only OK passes the saved code on to the system request.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingPermissionTrack = -1;
										return;
									}
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Radio69023.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										return;
									}
									default: {
										pendingRequestCode = -1;
										pendingPermissionTrack = -1;
										return;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPermissionTrack = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		// Permission is already held, so the request code is mapped to a RingtoneManager type; for
		// example, PERMISSION_REQUEST_SET_ALARM (3) gives TYPE_ALARM. An unknown code does
		// nothing.
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE: {
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case PERMISSION_REQUEST_SET_NOTIFICATION: {
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case PERMISSION_REQUEST_SET_ALARM: {
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				break;
			}
		}
		// Reached only when the permission was already granted; the pending state is cleared here
		// because no permission callback will follow.
		pendingRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks Radio69023_PlaylistManager to load the saved JSON playlist, passing demandMsec as the
	 * MAX_AGE_MILLISECS extra. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long demandMsec) {
		Intent loadIntent = new Intent("com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.action.LOAD", null,
				this,
				Radio69023_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69023_playlist.json");
		loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", demandMsec);
		startService(loadIntent);
	}

	/**
	 * Called from the fetch callbacks. It clears the task and the pending item at once, then posts
	 * the dialog swap to the handler, so the progress dialog is removed and the info dialog is
	 * shown on the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 resultInfo, final TrackMetadata tags) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(PROGRESS_DIALOG);
						setTrackInfoFields(item, resultInfo, tags);
						// Each new result starts at the top of the description.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
						Analytics.trackEvent("Radio", "Show Track Info", (isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
					}
				});
		}
	}

	/**
	 * Applies a shuffle mode to both the screen's playlist and the service's, which can be
	 * different objects, and stores its enum name under PLAYLIST_MODE for getPlaylistMode to read
	 * back. A null or empty message shows no toast; this keeps the options-menu path silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String shuffleToastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newShuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				// commit writes the preferences synchronously before returning.
				editor.commit();
			}
		}
		if (shuffleToastMessage != null && shuffleToastMessage.length() > 0) {
			showToast(shuffleToastMessage);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, for repeat: the service is told through setRepeatMode, this
	 * playlist's field is set directly, and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String repeatToastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if (repeatToastMessage != null && repeatToastMessage.length() > 0) {
			showToast(repeatToastMessage);
		}
	}

	/**
	 * Fills the dialog texts from one of two sources: resultInfo for live streams, used only when
	 * it is not the shared empty-info object, and tags for files. With stream info, the title
	 * gains the current song after two line breaks, and the stream section lists status,
	 * listeners, peak, maximum and bitrate on five lines. Otherwise the title is the item's own
	 * and the stream section is empty, which hides it.
	 */
	private void setTrackInfoFields(AudioItem item, TrackMetadata2 resultInfo, TrackMetadata tags) {
		if (resultInfo != null && resultInfo != TrackMetadata2.getEmptyStreamInfo()) {
			TrackMetadata2 info = resultInfo;
			String lineBreak = System.getProperty("line.separator");
			String title;
			if (info.getSongTitle().length() > 0) {
				title = item.title + lineBreak + lineBreak + info.getSongTitle();
			} else {
				title = item.title;
			}

			// A status of 0 reads as offline, and any other value reads as online.
			String icyStatus = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
			String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
			StringBuilder shoutcastBuilder = new StringBuilder();
			shoutcastBuilder.append(icyStatus);
			shoutcastBuilder.append(lineBreak);
			shoutcastBuilder.append(currentListeners);
			shoutcastBuilder.append(lineBreak);
			shoutcastBuilder.append(peakListeners);
			shoutcastBuilder.append(lineBreak);
			shoutcastBuilder.append(maxListeners);
			shoutcastBuilder.append(lineBreak);
			shoutcastBuilder.append(bitrate);

			trackInfoTitle = title;
			trackInfoShoutcast = shoutcastBuilder.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year come from a file's tags; they are cleared for radio items, so
		// those sections of the dialog stay hidden.
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; the back key
	 * or a tap outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok_button, listener)
				.setNegativeButton(R.string.cancel_button, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Shows pause in place of play only when something is playing and the service holds this
	 * screen's playlist; otherwise play is shown, so playback started from another screen leaves
	 * play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean enableControls = (isPlaying && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enableControls) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enableControls) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// a cached file only counts if it can still be found on disk
	private static boolean isInCacheSafe(Radio69023 radio, String fileName) {
		// getCachedPath runs only after the service and the file name have passed their tests,
		// because && stops at the first false test.
		return radio.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(radio.audioCacheService.getCachedPath(fileName)).exists();
	}

	// a stream whose 7.html status page failed last time is not queried again
	private boolean isNewBadHtml(String url) {
		// A null URL returns false, so it is treated like the failed one and is shown with empty
		// info instead of being queried.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Asks the user to open the system write-settings screen for this package. The result arrives
	 * in onActivityResult under WRITE_SETTINGS_ACTIVITY, which resumes with
	 * requestRingtonePermission using the code and track saved here.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingPermissionTrack = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
								startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY);
								return;
							}
							default: {
								pendingRequestCode = -1;
								pendingPermissionTrack = -1;
								return;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Prepares a newly loaded playlist before it replaces the service's. If the service plays a
	 * different playlist, the method returns without touching the service. Otherwise the new list
	 * gets the service's playback state and, when needed, the service's current track as its
	 * index. It is then set on the service. If the service holds no playlist, the new one is set
	 * without copying any state.
	 */
	private void setPlaylistFromService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept when the item at that index is still the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first as an object and then by URI. A result of -1 leaves the new
					// list's index unchanged.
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = RADIO_PLAYER_TYPE;
		}
	}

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
	 * A color of -1 means none was supplied: the primary color of the toolbar_theme attribute is
	 * used, and themeColor keeps its value if the theme cannot be resolved. toolbarTint is then
	 * taken from the theme's accent color, with themeColor passed along. themeColor tints the
	 * play, pause and stop icons and colors the title and time text.
	 */
	private void applyToolbarTheme(int color) {
		int theme;
		if (color == -1) {
			theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, theme));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}

		toolbarTint = themeColor;
		theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), themeColor);
		}

		ImageView img;

		img = (ImageView)findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView)findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView txt;

		txt = (TextView)findViewById(R.id.track_title);
		if (txt != null) {
			txt.setTextColor(themeColor);
		}

		txt = (TextView)findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(themeColor);
		}

		img = (ImageView)findViewById(R.id.stop);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in this order, mounted external storage, a playlist, a valid item, that the item is
	 * not a live stream, and telephony for the ringtone type. Each failure shows its own long
	 * toast. On success, the item, its folder and the type go to SetRingtoneService, whose result
	 * broadcasts SetRingtoneReceiver is registered for.
	 */
	private void setRingtoneFromTrack(int trackIndex, int type) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
									   Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * Selects trackIndex on the playlist. Then, if the adapter has an item there and the service
	 * is known, it hands the playlist to the service and sends it a play intent with the index.
	 * titleView is cleared so that updatePlaybackUi reloads the title from the service. If the
	 * connection is not bound, the same intent is used to bind, and the UI update waits for
	 * onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = RADIO_PLAYER_TYPE;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * statusText keeps the last title so it survives recreation, and so the STATE_CHANGED and
	 * NOW_PLAYING_TEXT_CHANGED handlers can compare it with no_track.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(value);
		}
	}

	private Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Only the three RingtoneManager types used on this screen have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM: {
				stringResId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringResId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				stringResId = R.string.ringtone;
				break;
			}
			default: {
				String message = "Invalid type: " + ringtoneType;
				throw new IllegalArgumentException(message);
			}
		}
		return getString(stringResId);
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registers a playlist with the manager as its current one, built with only path, source,
	 * modes and id. It then asks the manager service to expand that playlist from the four track
	 * resource arrays and to save the JSON afterwards. The refresh action shows progress until
	 * PLAYLIST_EXPANDED, or an expanding error, hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Radio69023_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio69023/radio_playlist_378077_396765_69023";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio69023_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69023_track_files);
		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69023_track_titles);
		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69023_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69023_track_types);
		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69023_playlist.json");
		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist, then
	 * scrolls to the saved listIndex. With both playlist and service present, it runs a pending
	 * auto-play only when the service is stopped, or is paused on a different playlist, so
	 * playback that is under way is not interrupted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69023));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads as stopped, or as paused and not the
				// same playlist; a service that is playing anything is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// The launch request is used up even when it did not play.
				autoPlayTrack = -1;
			} else {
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
	 * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE; the list position and
	 * player state go to the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		String prefsName = "com.mivorio.dev396765.app378077.AudioActivity";
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * A stored name wins. Without one, the mode falls back to the playlist's, then the service's,
	 * then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the stored text is not a
	 * ShuffleMode name.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String stored = getPrefs().getString("PLAYLIST_MODE", null);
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
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playback state and current index. refreshList reads listIndex back to restore the scroll.
	 * Nothing is saved when there is no layout manager.
	 */
	private void savePlayerState() {
		if (layoutManager != null) {
			final int UNKNOWN = -1;
			final int DEFAULT_VALUE = 0;
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == UNKNOWN) {
				listPosition = DEFAULT_VALUE;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null) {
					prefEditor.putInt("listIndex", listPosition);
					if (playlist != null) {
						prefEditor.putString("playerState", playlist.playbackState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * Most UI updates are gated on this, so service events about another screen's playlist leave
	 * this screen unchanged.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void stopBlinking() {
		if (blinkRunner != null && currentTimeView != null) {
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions do not check WRITE_SETTINGS at
	 * run time, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
	 * with no phone radio, counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view to show progress. If the menu has not been built yet,
	 * the request is kept in progressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean progressReady;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressReady = false;
		} else {
			progressReady = true;
		}
		progressWhenReady = progressReady;
	}

	private void resetSeekAndTime() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is read from the service only
	 * when titleView is null, which playTrack and onStop arrange by clearing it. Any earlier post
	 * of the progress loop is removed before a new one starts, so only one loop runs.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressRunner);
					currentTimeView.postDelayed(progressRunner, 1000L);
				}
			} else {
				// no track is loaded, so show no time
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager reads the playlist through its static current-playlist slot, so the slot is set
	 * before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.action.SAVE", null, this,
				Radio69023_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69023_playlist.json");
		Radio69023_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void startBlinking() {
		if (blinkRunner != null) {
			blinkRunner.start();
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio69023");
	}

	/**
	 * Each entry uses the row position as its item id, so onContextItemSelected knows the track.
	 * The info entry needs an item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio69023_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the write-settings screen. If writing is now allowed and a request is pending, the
	 * storage permission step runs next with the saved code and track; if writing is still not
	 * allowed, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_ACTIVITY) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
					requestRingtonePermission(pendingRequestCode, pendingPermissionTrack);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play resends this screen's playlist and current index to the service, so it can take over
	 * from another screen's playlist. Previous and next go to the service only while it holds this
	 * playlist; otherwise they just move the local index and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = RADIO_PLAYER_TYPE;
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
				startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
				startService(startIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio69023");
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
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes, and the toast names the new one.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A null playlist or mode
			// counts as OFF, so the first press then sets ONE_TRACK on the service only.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// An item id of -1 carries no track position, so the base class handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		// The group id selects the action and the item id is the track position, as set in
		// onCreateTrackMenu.
		switch (item.getGroupId()) {
			// Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
			// for pendingItem.
			case MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				return true;
			}
			// Ringtone, notification and alarm share one flow: the write-settings permission first
			// when it is missing, then the storage permission, then setRingtoneFromTrack.
			case MENU_GROUP_RINGTONE: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
					}
				}
				return true;
			}
			case MENU_GROUP_NOTIFICATION: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
					}
				}
				return true;
			}
			case MENU_GROUP_ALARM: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_REQUEST_SET_ALARM, itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, itemId);
					}
				}
				return true;
			}
			// Share text falls back to listening_to around the app name when the item yields no
			// text.
			case MENU_GROUP_SHARE: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String message = buildNowPlayingText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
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
				return true;
			}
			// Download and play. A PLAY intent for AudioService is wrapped in a PendingIntent,
			// along with a PendingIntent that reloads this playlist. Both are handed to the cache
			// service so playback can start once the file is downloaded. Fresh request codes from
			// IdGenerator keep PendingIntents for different tracks from replacing each other. If
			// the cache service is not bound, the same request goes out as a DOWNLOAD start
			// intent.
			case MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
								Radio69023_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
						}
						Intent loadIntent = Radio69023_PlaylistManager.createLoadIntent(this, "Radio69023_playlist.json");
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadRequest = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadRequest.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
							downloadRequest.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
							downloadRequest.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadRequest);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio69023");
						return true;
					}
				}
				return true;
			}
			// Queues a download; live streams and items that are not downloadable are skipped.
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						} else {
							Intent addToQueueServiceRequest = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							addToQueueServiceRequest.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
							addToQueueServiceRequest.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
							startService(addToQueueServiceRequest);
						}
					}
				}
				return true;
			}
			case MENU_GROUP_CACHE: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}
			// Play and prepare both go through playTrack.
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PREPARE: {
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio69023");
				return true;
			}
			// Pause and stop act only when the service holds this playlist and the row is its
			// current track.
			case MENU_GROUP_PAUSE: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			}
			case MENU_GROUP_STOP: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			}
			// For the current track, the player is released first. The item's progress is reset to
			// 0 when the cache service is bound, and the list redraws only if something changed.
			case MENU_GROUP_UNCACHE: {
				if (audioService != null && playlist != null) {
					boolean didSomething = false;
					boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId));
					if (isCurrentTrack) {
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						didSomething = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						didSomething = true;
					}
					if (didSomething) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case MENU_GROUP_DELETE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							Intent deleteFromQueueServiceRequest = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteFromQueueServiceRequest.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
							startService(deleteFromQueueServiceRequest);
						}
					}
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
	}

	/**
	 * Builds the controls and the list and restores the dialog, title and refresh state from the
	 * bundle. It then gets a playlist in one of three ways: it asks the manager to load one when
	 * the playlist is expandable, builds one directly from resources when it is not, or, when the
	 * manager is already loading, waits for its broadcast. Services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio69023_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated control bar keeps the id from its own layout instead of
			// taking the stub's id.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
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

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			// A saved pendingItem means a fetch was under way, which counts as getting track info
			// even when the dialog flag is false.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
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
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// An AutoPlayTrack of -1 means no track was requested at launch.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Radio69023_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio69023_track_types, R.array.Radio69023_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// While track info is shown or being fetched, the maximum age is 0; otherwise it
				// is one day, 24*60*60*1000 = 86,400,000 ms.
				long demandMsec = (!showingTrackInfo && !gettingTrackInfo
								   ? 24 * 60 * 60 * 1000L // 1 day
								   : 0L);
				loadPlaylist(demandMsec);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio69023/radio_playlist_378077_396765_69023";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio69023_track_files,
						R.array.Radio69023_track_titles,
						R.array.Radio69023_track_descriptions,
						R.array.Radio69023_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// The manager is busy, so the flags are recomputed only on a fresh start, since a
			// recreated screen already restored them; progress is shown if the manager is
			// expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio69023_track_types, R.array.Radio69023_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio69023_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		int themeColor = -1; // force default
		// -1 makes applyToolbarTheme take its colors from the toolbar theme.
		applyToolbarTheme(themeColor);
	}

	/**
	 * The info dialog inflates a new view each time it is created and keeps it in trackInfoView,
	 * so onPrepareDialog and onSaveInstanceState can reach its fields; OK or cancel clears
	 * showingTrackInfo. Cancelling the progress dialog cancels the running task and removes the
	 * dialog, so it is built again next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case PROGRESS_DIALOG: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is pinned to the toolbar, or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a progress request made before the menu existed is replayed
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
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

	/**
	 * Cancels any running info fetch and drops the service reference before the activity is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the list state before expanding. The shuffle items return false after setting
	 * the mode, so the base class also sees them; the repeat items fall through to it only when
	 * there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			savePlayerState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio69023");
			Analytics.trackEvent("Radio", "Refresh", null);
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (itemId == R.id.share) {
			// With a track in the service, the text is listening_to around the now-playing text,
			// unless that is the no_track placeholder, plus the URI of a remote item. Without a
			// track, the text is built from the playlist's current item. Empty text falls back to
			// the app name.
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (itemId == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if (itemId == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
		} else {
			handled = false;
		}

		if (handled) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Saves the scroll position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlayerState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each of the artist, album, year, stream and description sections is
	 * shown with its text when that text is non-empty and hidden otherwise. For the progress
	 * dialog, the fetch for pendingItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the scroll position once the dialog has been laid out
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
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
		} else if (id == PROGRESS_DIALOG) {
			// Live streams are queried through StreamInfoTask unless that same URL failed last
			// time, in which case empty info is shown at once. Non-live items go to the asset or
			// remote task.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask.LoadListener callback = new StreamInfoTask.LoadListener() {
							@Override
							public void onLoaded(TrackMetadata2 info) {
								showTrackInfo(item, info, null);
							}

							@Override
							public void onError(String url, int code) {
								// A failed query records the URL, so the next request for it
								// skips the query.
								lastBadHtml = item.uri;
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo(), null);
					return;
				}
				// Files have no stream info, so they go through MetadataCallback, and their tags
				// fill artist, album and year.
				pendingItem = item;
				MetadataCallback callback = new MetadataCallback() {
					@Override
					public void onMetadata(TrackMetadata metadata) {
						showTrackInfo(item, null, metadata);
					}
				};
				if (item.isAsset()) {
					MetadataLoadTask task = new MetadataLoadTask(callback);
					trackInfoTask = task;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is folder/file when the playlist has a folder; for
						// example, folder a and uri b.mp3 give a/b.mp3. Otherwise it is just the
						// uri.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo(), null);
								}
							});
						}
						return;
					}
				}
				// Other non-live items are fetched by their URI.
				RemoteInfoTask task = new RemoteInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no item to fetch, the progress dialog is removed right away.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(PROGRESS_DIALOG);
					}
				});
			}
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Any result clears the pending request. Only a grant for one of the three codes sets the
	 * sound, using the track saved before asking.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingPermissionTrack is the track index saved by requestRingtonePermission.
					setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Returning from the stopped state with an expandable playlist: an EXPANDED status expands
	 * again, a SAVED status reloads with a one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio69023_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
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
		// Marks that state is being retained across a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate restores: the pending item, the last failed URL, the dialog texts, the
	 * scroll offset (only while the dialog is up and its scroll view is found), the refresh flags
	 * and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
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
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with a START intent unless it is bound or binding, binds the
	 * cache service, and registers each of the three local receivers only when its field is null,
	 * so nothing is registered twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START",
									  null,
									  this,
									  AudioService.class);
			startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			// cacheBound holds bindService's return value, so a bind that fails is tried again on
			// the next onStart.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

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
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// show the current state of the running service
		updatePlaybackUi();
	}

	/**
	 * Reverses onStart: saves an expandable playlist unless the manager is already saving, cancels
	 * the cache sync, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio69023_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Cleared so the next updatePlaybackUi reloads the title from the view and from the
		// service.
		titleView = null;
		seekBar = null;
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunner);
		}
		hideRefreshAction();
		// onServiceConnected starts the blink again while paused.
		stopBlinking();
	}

	/**
	 * A toolbar color of -1 leaves the control bar background unchanged, but the tint is still
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		// apply the tint color to the player controls
		applyToolbarTheme(tintColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * Handles the manager's results. A loaded or expanded list replaces the playlist with its
	 * modes reapplied, is reconciled with the service and is redrawn; a loaded list is also saved
	 * and resumes blinking if paused. A failed load triggers an expand, and an expanding error
	 * hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field changes: the service takes the new list only
				// if it had no playlist or was playing this screen's old one.
				boolean shouldSetServiceSource = (audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist)));
				// Repeat is reset to OFF on every load, while shuffle keeps the stored choice.
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio69023_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromService(playlist);
					refreshList();
					savePlaylist();
					if (shouldSetServiceSource) {
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER_TYPE;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldSetServiceSource = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio69023_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromService(playlist);
					refreshList();
					if (shouldSetServiceSource) {
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER_TYPE;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev396765.app378077.Radio69023.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default: {
							break;
						}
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
	 * Ignores every service broadcast unless the service holds this playlist. It then maps state
	 * changes onto the buttons, the blink, the seek bar and the title, and maps position and text
	 * broadcasts onto the time and title views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) return;

			if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws when the STATE extra is missing or is not a PlaybackState
				// name.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped: {
						resetSeekAndTime();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped service clears the title, unless the title already shows
						// no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused blinks the time, while Preparing, Stopped and Playing stop the blink.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default: {
						break;
					}
				}
				// refresh the list because track icons need to be updated
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text =
					intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// Text that arrives while stopped is blanked, unless the title already shows
					// no_track, in line with the Stopped branch.
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
				String errorMessage =
					intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs off the UI thread and reconciles each playlist item's cache record with storage and
	 * playback. A cached flag is dropped when storage is not readable or the file is gone, and a
	 * DOWNLOADED record becomes cached or is reset to NONE. With the service known, it also queues
	 * QUEUED items when downloads are allowed, marks other PLAYING or STREAMING records STOPPED,
	 * and sets the current track's state. It returns true when any record changed, so
	 * onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio69023 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist ownerPlaylist = owner.playlist;
			AudioService currentService = owner.audioService;
			boolean result = false;
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				String storageState = Environment.getExternalStorageState();
				// Read-only media is enough for checking that cached files exist.
				boolean haveStorage = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean autoDownload = NetworkState.isDownloadAllowed();

				if (currentService != null) {
					boolean serviceIsPlaying = ownerPlaylist.isSamePlaylist(currentService.getPlaylist());
					// When another playlist is playing, items are compared against the empty item
					// instead of that playlist's current track.
					AudioItem currentItem = (serviceIsPlaying ? currentService.getCurrentItem() : AudioItem.empty());

					int count = ownerPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = ownerPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);

							if (owner.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									// A cached entry stays cached only while storage is readable
									// and its file still exists.
									if (!(haveStorage && isInCacheSafe(owner, cacheItem.fileName))) {
										owner.audioCacheService.setItemCached(url, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (haveStorage && isInCacheSafe(owner, cacheItem.fileName)) {
										owner.audioCacheService.setItemCached(url, true);
									} else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Only QUEUED items are passed to queueDownload, and only when
								// NetworkState allows downloads and the item is a downloadable
								// file that is not a live stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.queueDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!serviceIsPlaying || !isCurrentTrack)) {
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused.
							if (serviceIsPlaying && isCurrentTrack) {
								CacheItem.CacheState newState;
								if (currentService.isPlaying()) {
									if (currentService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// Neither playing nor paused: the current track's record is
									// left as it is.
									if (!currentService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								owner.audioCacheService.setItemStatus(url, newState);
								result = true;
							}
						}
					}
				} else {
					// Without the playback service, only the storage checks run, and only cached
					// or DOWNLOADED records can change.
					int count = ownerPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = ownerPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (owner.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (haveStorage && isInCacheSafe(owner, cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setItemCached(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (haveStorage && isInCacheSafe(owner, cacheItem.fileName)) {
										owner.audioCacheService.setItemCached(url, true);
									} else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}
			// Wraps the flag as a Boolean for the raw AsyncTask result type; this single return
			// gives every path a non-null result.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean resultObject = (Boolean) o;

			// Redraws only when a record changed and the task was not cancelled.
			if (!isCancelled() && resultObject && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
