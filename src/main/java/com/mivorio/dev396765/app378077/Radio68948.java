/*
 * Shows a radio station list and controls its playback. The playlist comes from resource arrays or
 * from Radio68948_PlaylistManager, whose load and expand results return as local broadcasts to
 * PlaylistManagerReceiver. onStart binds AudioService for playback and AudioCacheService for
 * downloads and registers three receivers; onStop saves the playlist, unbinds both services and
 * unregisters the receivers. AudioServiceReceiver and a once-a-second updater keep the title,
 * time, seekbar and play/pause buttons in step with the service, but only while the service holds
 * this playlist. Track context menus lead to ringtone setting through a two-step permission chain,
 * sharing, cache actions and a track info dialog filled by background tasks.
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

public class Radio68948 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	private static boolean enabled = true;
	/**
	 * One checker is shared by all instances; isParentReachable asks it with the tag "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Background colour taken from onToolbarSwatchReady when that colour is not -1, and applied to
	 * the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and compared with the
	 * no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;

	// Service Connections
	private AudioService audioService;
	/**
	 * Set true in onStart before bindService is called, so a second onStart cannot bind again
	 * before cacheConnection reports. onStop unbinds only while this flag is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private TrackInfoTask audioCacheHelper;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceStarting covers the gap between
	 * bindService and that callback, and onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	// Broadcast Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created first thing in onCreate; onStart and onStop use it to register and unregister the
	 * three receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cache reconciliation task started when the cache service connects; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	// Track info dialog state
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. showTrackInfo or the metadata callback fills them,
	 * onPrepareDialog reads them, and they are saved across configuration changes.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog,
	 * and cleared when the result or a cancel arrives.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Background fetch for the track info dialog; it is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask2 trackInfoTask;
	/**
	 * Uri of the last stream whose status page fetch failed. A live stream with this uri skips the
	 * fetch and shows empty stream info instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog should be open. While it is set, onCreate also loads the
	 * playlist at once instead of honouring the one-day age.
	 */
	boolean showingTrackInfo;

	/**
	 * True when the track resources describe a playlist that Radio68948_PlaylistManager expands.
	 * Only then is the playlist loaded, saved and re-expanded through that service.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 plays once the service connects or the list is set up; the flag is cleared
	 * after one use.
	 */
	private boolean autoPlayPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * progressPending records a refresh spinner request made before the refresh menu item exists.
	 * needRefreshAction keeps the refresh item in the menu.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;

	/**
	 * The list's playlist. When the service already holds a list that isSamePlaylist matches, this
	 * field is replaced by the service's instance, so both share one current index.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Stays -1 until onCreate looks up the app name resource, which supplies the fallback share
	 * text.
	 */
	int appNameResId = -1;
	/**
	 * Ringtone request code (1, 2 or 3) and track index, carried across the permission dialogs and
	 * results; -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the play, pause, stop, title and time views; applyToolbarTheme replaces these
	 * starting values.
	 */
	private int toolbarThemeColor = 0xdfffffff;
	private int toolbarThemeAccent = 0xdfffffff;

	// Context menu options
	private boolean ringtoneEnabled = false;
	/**
	 * These flags gate both the context menu entries in onCreateTrackMenu and their handling in
	 * onContextItemSelected.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;

	// Share options
	private boolean shareEnabled = true;
	/**
	 * shareEnabled gates the per-track share entry. shareMenuVisible decides whether the toolbar
	 * share action is shown or removed.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Visibility the blinker applies on its next tick; it is flipped on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread. showTrackInfo
	 * uses it to reach the UI from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation at creation time, or -1 if no display was found.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. It is played once the service
	 * and the list are ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binds the playback service and reconciles the two playlists. If the service already holds a
	 * non-empty list that isSamePlaylist says is ours, the activity adopts the service's instance
	 * and the adapter switches to it. If the service holds no list or an empty one, ours is pushed
	 * to it. A pending auto-play runs only after this reconciliation, so the service plays from
	 * the right list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; get() can return null, and the checks
			// below allow for that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before the reconciliation, and only updates anything if the service already
			// holds this playlist.
			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				// Check for pause and start the blinker
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// Apply current playlist to audio service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the launching intent wins over the generic auto-play of
				// track 0. Both requests are consumed, so a later reconnect does not replay them.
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
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it is pointed at its data files and a CacheSyncTask starts
	 * reconciling the playlist's cache records with storage and playback.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio68948_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads the activity's playlist and both services through this field, so the
			// field must be set before execute.
			cacheSyncTask.activity = Radio68948.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheHelper = null;
		}
	};

	// Toggles the current time view while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Runs on each BlinkTimer tick while paused. It applies the pending visibility and
			// flips it, so the time view alternates between visible and invisible.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Once-a-second time updater. Each run reads the service position, where -1 means no position
	 * and shows 0:00. It reposts itself only while the service is playing, so it stops on pause or
	 * stop. refreshPlaybackUi restarts it and onStop removes it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// Update the seekbar to the new stream position here
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Repost the message
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Repost the message
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * For example, title "Song", album "A" and year "1999" give "Song (A, 1999)". With only artist
	 * "B" it gives "Song (B)". A shareable item gets " " plus its uri appended. With no title the
	 * uri is used. If both are missing, the result is an empty string.
	 */
	private String buildListeningToText(AudioItem item) {
		// Starts empty, so a null item, or one with neither a title nor a uri, ends as an empty
		// result.
		String text = "";
		String title = null;
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				// Add album, artist, year
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parentheses list the fields present in album, artist, year order, separated
				// by commas. For example, artist "B" and year "2001" with no album give "Song (B,
				// 2001)".
				if (haveAlbum || haveArtist || haveYear) {
					// Have something to add
					String adds = title + " (";
					if (haveAlbum) {
						adds += album;
						if (haveArtist) {
							adds += ", " + artist;
						}
						if (haveYear) {
							adds += ", " + year;
						}
					} else if (haveArtist) {
						adds += artist;
						if (haveYear) {
							adds += ", " + year;
						}
					} else if (haveYear) {
						adds += year;
					}
					adds += ")";
					title = adds;
				}
				// Only items for which isRemote() is true get the uri appended.
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				text = title;
			} else if (item.uri != null) {
				if (item.uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text is wrapped in the listening_to format only when it is non-empty, so callers can
		// test for length 0 to pick a fallback.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes from requestWriteSettingsPermission. If settings are now writable, the
		// stored request code and track continue into the storage permission step; otherwise the
		// pending request is dropped.
		if (requestCode == 50) {
			// Returning from the write settings screen - check for permission now
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingPermissionTrack != -1) {
					requestStoragePermission(permissionRequestCode, pendingPermissionTrack);
				}
			} else {
				permissionRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The codes are stored before any dialog or request, because the permission result arrives
	 * later and setAsRingtone reads the track index from pendingPermissionTrack. requestCode 1,
	 * 2 and 3 mean ringtone, notification and alarm.
	 */
	private void requestStoragePermission(int requestCode, final int index) {
		permissionRequestCode = requestCode;
		pendingPermissionTrack = index;

		// Without storage permission, the request code doubles as the platform permission request
		// code, so onRequestPermissionsResult can map 1, 2 or 3 back to a ringtone type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog asks first. OK sends the real request, while Cancel or Back
				// clears the pending codes.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Show permission request
										ActivityCompat.requestPermissions(Radio68948.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// No permission
										permissionRequestCode = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// No permission
								permissionRequestCode = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// The permission is already held: apply the ringtone type now and clear the pending
			// codes, since no result callback will follow.
			int type;
			switch (requestCode) {
				case 1:
					type = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(index, type);
					break;
				case 2:
					type = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(index, type);
					break;
				case 3:
					type = RingtoneManager.TYPE_ALARM;
					setAsRingtone(index, type);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			// Pushes this playlist to the service and starts it with the play action at the
			// playlist's current index, or 0 when there is no playlist. A play tap therefore
			// always plays from this list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
				startService(i);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio68948");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
			// Prev button
			if (isPlayingThisPlaylist()) {
				// Send to audio service
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			} else {
				// When the service is not playing this list, prev and next only move the local
				// playlist cursor and redraw the rows; nothing starts playing.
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
			// Next button
			if (isPlayingThisPlaylist()) {
				// Send to audio service
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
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
			// Shuffle button
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				// Switches SEQUENTIAL to SHUFFLE; any mode other than SEQUENTIAL switches to
				// SEQUENTIAL.
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat button
			Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeat) {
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
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index that onCreateTrackMenu gave each entry, and the group id
		// picks the action. An id of -1 goes straight to the superclass.
		int id = item.getItemId();
		if (id != -1) {
			int group = item.getGroupId();
			switch (group) {
			case 1:
				// Set as ringtone
				if (ringtoneEnabled) {
					// Two-step permission chain: first write access to settings
					// (requestWriteSettingsPermission, which returns through onActivityResult),
					// then storage (requestStoragePermission), then setAsRingtone.
					if (canWriteSettings()) {
						requestStoragePermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				// Returns true even when the option is disabled, so the superclass never sees
				// these groups.
				return true;
			case 2:
				// Set as notification sound
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				return true;
			case 3:
				// Set as alarm sound
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				return true;
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item0 = playlist.getItem(id);
						if (item0 != null) {
							String text = buildListeningToText(item0);
							// Falls back to "listening to" with the app name when the item has
							// neither a title nor a uri.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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
				return true;
			case 6:
				// Track info, fetched when the progress dialog is prepared
				if (playlist != null) {
					AudioItem item0 = playlist.getItem(id);
					if (item0 != null) {
						item0.type.isLiveStream();
						// The fetch itself starts in onPrepareDialog for dialog 3, which reads
						// this field.
						pendingAudioItem = item0;
						showDialog(3);
					}
				}
				return true;
			default:
				// Groups 11 to 19 are cache and playback actions. Cases that return skip the
				// analytics below; only the cases that break out of the switch (a requested
				// download, or play) record a Play event.
				AudioItem track;
				switch (group) {
					case 11:
						// Download
						if (playlist != null) {
							track = playlist.getItem(id);
							if (track != null && track.isDownloadable() && ! track.type.isLiveStream()) {
								// A fresh request code for each download keeps each PendingIntent
								// distinct, instead of matching an earlier one built from an equal
								// intent.
								int requestCode = IdGenerator.next();
								// Autoplay after download, so set autoplay intent
								Playlist p = playlist;
								String title = track.title;
								// The play intent fired after the download carries the track
								// index, player type 3, the playlist id, the manager prefix and an
								// optional title. It also carries a second PendingIntent that
								// sends the manager a load request for the saved playlist file.
								Intent autoPlay = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
								autoPlay.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", id);
								autoPlay.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
								if (p != null)
									autoPlay.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", p.id);
								autoPlay.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68948_PlaylistManager.getActionPrefix());
								if (title != null && ! title.isEmpty()) {
									autoPlay.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
								}
								Intent autoPlayLoad = Radio68948_PlaylistManager.createLoadIntent(this, "Radio68948_playlist.json");
								PendingIntent autoPlayLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), autoPlayLoad, 0);
								autoPlay.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", autoPlayLoadPendingIntent);
								PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);
								if (autoPlayPendingIntent != null) {
									// With the cache service bound, the call goes to it directly;
									// otherwise the same request is sent as a DOWNLOAD intent,
									// which starts the service.
									if (audioCacheService != null) {
										audioCacheService.download(track.uri, false, true, autoPlayPendingIntent);
									} else {
										Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", track.uri);
										intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
										startService(intent);
									}
									break;
								}
								// Reached only when no PendingIntent was obtained.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
						return true;
					case 12:
						// Queue
						if (playlist != null) {
							track = playlist.getItem(id);
							// Queueing needs the same conditions as downloading: the track is
							// downloadable and is not a live stream.
							if (track != null && track.isDownloadable() && ! track.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.queueDownload(track.uri);
								} else {
									Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
						return true;
					case 13:
						// Cancel
						if (playlist != null && audioCacheService != null) {
							// Cancelling needs the bound cache service; this case has no intent
							// fallback.
							track = playlist.getItem(id);
							if (track != null) {
								audioCacheService.cancelDownload(track.uri);
							}
						}
						return true;
					case 14:
					case 15:
						// Play
						playTrack(id);
						// Uses break rather than return, so the play is counted by the analytics
						// after the switch.
						break;
					case 16:
						// Pause
						if (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
							// Pause and stop act only when the service holds this playlist and the
							// chosen row is its current track; other rows are ignored.
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
						return true;
					case 17:
						// Stop
						if (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
						return true;
					case 18:
						// Reset position
						if (audioService != null && (playlist != null)) {
							boolean reset = false;
							// For the current track, the player is released and the stored
							// progress is set to 0. For any other track only the stored progress
							// is reset, which needs the cache service.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.releasePlayer();
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(id), 0);
								}
								reset = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(id), 0);
								reset = true;
							}
							if (reset) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						return true;
					case 19:
						// Delete Cache File
						if (playlist != null) {
							track = playlist.getItem(id);
							if (track != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCached(track.uri);
								} else {
									Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", track.uri);
									startService(intent);
								}
							}
						}
						return true;
					default:
						return super.onContextItemSelected(item);
				}
				// Playback was started
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio68948");
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! "com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Show the share action if applicable
		MenuItem shareItem;
		// The share action is either forced onto the toolbar or removed from the inflated menu.
		if (shareMenuVisible) {
			shareItem = menu.findItem(R.id.share);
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
		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu was built starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		String text;
		int id = item.getItemId();

		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Refresh saves the list position and playback state, then rebuilds the playlist from
			// resources through the manager's expand action.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", "Radio68948");
			Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", null);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share:
			// The share text is the first of these that applies. First, the service's now-playing
			// text, unless it is the no_track string, with the uri appended for remote items.
			// Next, the playlist's current item through buildListeningToText. Last, listening_to
			// with the app name.
			text = "";
			String audioTitle = null;
			if (audioService != null && audioService.hasTrack()) {
				audioTitle = audioService.getNowPlayingText();
				if (audioTitle != null && audioTitle.length() > 0 && ! audioTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to,
							audioTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				audioTitle = buildListeningToText(playlist.getCurrentItem());
				text = audioTitle;
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			handled = true;
			break;
		}
		// Handled items return true; any other item returns the superclass result.
		return !handled? (super.onOptionsItemSelected(item))? true : false : true;
	}

	private void savePlaylist() {
		// The playlist travels through a static setter rather than the intent, so it must be set
		// before startService. PlaylistManagerReceiver listens for the PLAYLIST_SAVED and ERROR
		// broadcasts.
		Intent saveIntent = new Intent("com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.action.SAVE", null, this, Radio68948_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68948_playlist.json");
		Radio68948_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the manager to load the saved JSON playlist, passing the maximum age in
		// milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
		// PLAYLIST_NOT_LOADED triggers expandPlaylist.
		Intent loadIntent = new Intent("com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.action.LOAD", null, this, Radio68948_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68948_playlist.json");
		loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68948_PlaylistManager.class);
		// The seed playlist matches the one onCreate builds directly: same path, AUTOMATIC source,
		// OFF repeat, class-name id, and shuffle from preferences. The intent names the four
		// resource arrays it is filled from.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio68948/radio_playlist_378077_396765_68948";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio68948_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68948_track_files);
		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68948_track_titles);
		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68948_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68948_track_types);
		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68948_playlist.json");
		// Saving after expanding is requested here, and the PLAYLIST_EXPANDED handler does not
		// save again.
		expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast carries the
		// ERROR_EXPANDING status.
		startRefreshProgress();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state each time the activity leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int type;
		// Codes 1, 2 and 3 are the ringtone requests from requestStoragePermission. The track
		// comes from pendingPermissionTrack, which was stored before the request. A denied or
		// cancelled request, where grantResults is empty, does nothing.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					type = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(pendingPermissionTrack, type);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					type = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(pendingPermissionTrack, type);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					type = RingtoneManager.TYPE_ALARM;
					setAsRingtone(pendingPermissionTrack, type);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every code, handled or not, so a stale track cannot be reused.
		permissionRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return. An EXPANDED status expands again, and
		// a SAVED status reloads with a maximum age of 86,400,000 ms (1000*60*60*24). Other
		// statuses leave the playlist alone.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio68948_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load after minimum 1 day
				loadPlaylist(1000 * 60 * 60 * 24);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is shown. Otherwise no
		// TrackInfoScrollY is stored, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Start the service
		if (! serviceBound && ! serviceStarting)
		{
			// Blocks a second bind before onServiceConnected sets serviceBound.
			serviceStarting = true;
			Intent start = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
			start.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
			bindService(start, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			// The flag is set before binding for the same reason, and onStop checks it before
			// unbinding.
			cacheServiceBound = true;
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Register some broadcast receivers
		if (audioServiceReceiver == null) {
			// Receivers are created only when null, and onStop unregisters and nulls them, so each
			// start registers each receiver once. localBroadcastManager must already exist from
			// onCreate.
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Brings the controls up to date when the service was already bound; on a fresh bind,
		// onServiceConnected does this again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && ! Radio68948_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling sets isCancelled, which the task's item loop and onPostExecute both check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Stop broadcast receivers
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

		// The progress updater and the blink stop here; onStart and onServiceConnected start them
		// again.
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		if (blinker != null) {
			blinker.stop();
		}

		// Dropping these references makes setTrackTitle and the Stopped handler look the views up
		// again. refreshPlaybackUi rewrites the title only while trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service's playlist is this one, so playback of
			// another list does not touch these controls.
			String action = intent.getAction();
			if (! isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
				// The state extra holds the name of an AudioService.PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing already shows the pause button, stops any pause blink and resets the
				// time to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					// seekBar is nulled in onStop, so it is looked up again here.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is blanked on stop unless it already reads no_track.
					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused starts the blinking time view; the other states stop the blink and leave
				// the view visible.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;
				default:
					break;
				}

				// Every row is redrawn after any state change, so the list reflects the newly
				// playing or paused track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 and is formatted by TimeFormatter.
					int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked while the service is
				// stopped and the current status is something other than no_track, matching the
				// Stopped handling.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// Clear the title if stopped and the status text is set
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null) {
						if (! statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist was loaded - ensure it is still valid and ready for use
				boolean playAfterLoad = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist always starts with repeat OFF and the stored shuffle mode.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				// The manager returns the result through the same static slot that savePlaylist
				// and expandPlaylist fill.
				Playlist currentPlaylist = Radio68948_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					setupList();
					// Saved back right after loading, carrying the reset repeat and shuffle modes.
					savePlaylist();
					if (playAfterLoad) {
						// Make sure the shared playlist is up to date
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Refresh media controls
					refreshPlaybackUi();
					// If this list is paused in the service, the time view starts blinking again.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
				return;
			}
			if ("com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the playlist is rebuilt from resources.
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playAfterExpand = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist currentPlaylist = Radio68948_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					setupList();
					if (playAfterExpand) {
						// Make sure the shared playlist is up to date
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner stops whether or not a playlist came back.
				stopRefreshProgress();
				return;
			}
			// Only the ERROR broadcast reaches the status switch, and of its statuses only
			// ERROR_EXPANDING has an effect: it stops the refresh spinner.
			if (! "com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev396765.app378077.Radio68948.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Applies a reloaded playlist to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers have already pointed the playlist field at newPlaylist, so matches compares the
		// service's list with the new one. If isSamePlaylist says the lists differ, the service is
		// left untouched. Otherwise the service's track carries over: its playlist's current index
		// if the item there is still the service's current item, or else that item's index in
		// newPlaylist, found by item and then by uri. For example, service index 4 whose item
		// moved to position 2 becomes 2.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				if (! audioServicePlaylist.matches(playlist)) {
					if (! audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || ! AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							// No current item means no track to carry over; -1 fails isValidIndex,
							// so newPlaylist keeps its own index.
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Must be applied after setting track, or the track setting may change it
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no playlist, in which case newPlaylist is handed
			// over as it is.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Background pass that makes each playlist item's cache record agree with the files on storage
	 * and with the player. It returns whether any record changed, so onPostExecute can redraw the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio68948 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			// Sync the cache state of each playlist item with the files and the player
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService currentService = activity.audioService;
			if (playlist != null && activity.audioCacheService != null) {
				String storageState = Environment.getExternalStorageState();
				// Read-only media still counts, since this pass only checks whether files exist.
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (currentService != null) {
					boolean playingPlaylist = playlist.isSamePlaylist(currentService.getPlaylist());
					// When another playlist is playing, comparing against AudioItem.empty() makes
					// no track here the current one.
					AudioItem currentItem = (playingPlaylist) ? currentService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked for each item, so the cancel in onStop ends the loop early.
						if (this.isCancelled()) {
							break;
						}
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean current = track.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(uri);
								// A record marked cached loses that flag when storage is
								// unavailable, the file name is empty or the file is gone. A
								// record in state DOWNLOADED but not marked cached gains the flag
								// if its file exists, and otherwise falls back to NONE.
								if (item.cached) {
									// The conditional covers the whole conjunction. The file is
									// checked only when storage is available, the service is bound
									// and the file name is non-empty; otherwise the result is
									// false.
									boolean fileExists = storageAvailable && (activity.audioCacheService != null) && (item.fileName != null && item.fileName.length() > 0) ? (new File(activity.audioCacheService.getCachedPath(item.fileName))).exists() : false;
									if (! fileExists) {
										// File was deleted externally - update the CacheItem
										activity.audioCacheService.setItemCached(uri, false);
										changed = true;
									}
								} else {
									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = storageAvailable && (activity.audioCacheService != null) && (item.fileName != null && item.fileName.length() > 0) ? (new File(activity.audioCacheService.getCachedPath(item.fileName))).exists() : false;
										if (fileExists) {
											activity.audioCacheService.setItemCached(uri, true);
										} else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState itemState = item.state;
								// QUEUED items are queued again when downloads are allowed.
								// Otherwise, a record still claiming PLAYING or STREAMING is set
								// to STOPPED unless it is the current track of the playing
								// playlist.
								if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
									// Queue Download
									if (track.isDownloadable() && ! track.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(track.uri);
									}
								} else {
									if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
										// Status is media playing but the item is not the current one
										if (! playingPlaylist || ! current) {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current track of the playing playlist gets STREAMING or PLAYING
							// while playing and PAUSED while paused, whether or not it had a cache
							// record.
							if (playingPlaylist && current) {
								// Streaming or playing and active playlist
								if (currentService.isPlaying()) {
									if (currentService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (currentService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service only the file checks run, and playback
					// states are left as they are.
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(uri);
								if (item.cached) {
									boolean fileExists = storageAvailable && (activity.audioCacheService != null) && (item.fileName != null && item.fileName.length() > 0) ? (new File(activity.audioCacheService.getCachedPath(item.fileName))).exists() : false;
									if (! fileExists) {
										// File was deleted externally - update the CacheItem
										activity.audioCacheService.setItemCached(uri, false);
										changed = true;
									}
								} else {
									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = storageAvailable && (activity.audioCacheService != null) && (item.fileName != null && item.fileName.length() > 0) ? (new File(activity.audioCacheService.getCachedPath(item.fileName))).exists() : false;
										if (fileExists) {
											activity.audioCacheService.setItemCached(uri, true);
										} else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task's result is dropped; a true result redraws every row.
			if (! this.isCancelled()) {
				if (result) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void refreshPlaybackUi() {
		// Updates the controls only when the service holds this playlist. The title is written
		// only while trackTitleView is null: after onStop or playTrack cleared it, or before the
		// first lookup. Broadcasts keep the title current otherwise.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// Set title and refresh current position
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int seekPosition = audioService.getPosition();
				setTimeText((seekPosition != -1)? TimeFormatter.format(seekPosition) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Restart the progress updater
					timeCurrentView.removeCallbacks(progressUpdater);
					// Removing the callback first keeps a single chain of progressUpdater posts,
					// even when this method runs several times.
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// One of play and pause is visible at a time: pause only when playing and the service
		// holds this playlist. Each button is looked up on first need and kept.
		final boolean playingThisAudioPlaylist = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility((playingThisAudioPlaylist)? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((playingThisAudioPlaylist)? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Repeat is applied to the service, the local playlist and the REPEAT_MODE preference. A null
	 * or empty message shows no toast, which the menu handlers rely on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}

		// Store the playlist state
		if (playlist != null)
			playlist.repeatMode = repeat;

		// Save the state into shared preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		// Show the message only if supplied
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffle is set on both the local playlist and the service's playlist object, then stored
	 * under PLAYLIST_MODE, which getPlaylistMode reads first.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffle, String toastMessage) {
		if (playlist != null)
			playlist.shuffleMode = shuffle;

		Playlist audioPlaylist = (audioService != null)? audioService.getPlaylist() : null;
		if (audioPlaylist != null)
			audioPlaylist.shuffleMode = shuffle;

		// Save the state into shared preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		// Show the message only if supplied
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			// One Toast is reused, so quick repeated taps replace its text instead of queueing
			// several toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file, separate from getPreferences(MODE_PRIVATE), which
		// savePlaybackState and setupList use for the list position.
		return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The stored PLAYLIST_MODE wins. Without it, the local playlist's mode is used, then the
		// service's, then SEQUENTIAL.
		String stored = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffle = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (shuffle == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Takes the first fully visible row, or 0 when none is, since
			// findFirstCompletelyVisibleItemPosition then returns -1. setupList scrolls back to
			// this row.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1)
				pos = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						// Playback state and current track are stored only when a playlist exists;
						// the list position is always stored.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setupList() {
		if (recyclerView == null)
			return; // Don't set up yet
		// The adapter is created once, with this activity as context, click listener and menu
		// listener; later calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68948));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on another playlist, so
			// ongoing playback is not restarted. The request is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! playingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! playingPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// This list counts as the service's when both exist and isSamePlaylist matches; this gates
		// the service broadcasts and control updates.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private void startRefreshProgress() {
		// Expanding the refresh action view shows the progress spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			// Started once the menu item exists
			progressPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private void playTrack(int index) {
		// The playlist's current index is set first, so the list marks the track even if nothing
		// plays. Playback needs both the adapter's item and the service.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null)? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next refreshPlaybackUi writes the new track's title.
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind it, and
			// onServiceConnected then refreshes the controls.
			if (! serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				// Refresh the title
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public void onTrackClick(int id) {
		// Negative ids are ignored; any other id plays that track and records a Play event.
		if (id < 0)
			return;
		playTrack(id);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio68948");
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int id) {
		// Each entry uses the track index as its item id and one of groups 6, 1, 2, 3 or 4, which
		// onContextItemSelected decodes. Info is offered only when the item exists, and ringtone
		// only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, id, 0, R.string.audio_context_menu_share);
		}
	}

	private String getRingtoneTypeName(int type) {
		int stringId;
		// Only the three RingtoneManager types used by setAsRingtone are accepted; any other type
		// throws IllegalArgumentException.
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	private void setTimeText(String timeText) {
		// The view is looked up on first use and kept; if the layout lacks it, the call does
		// nothing.
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the view is missing, so it is still saved and used in the
		// Stopped handling.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setAsRingtone(int id, int type) {
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		// Needs writable external storage, so read-only media fails here with a toast naming the
		// ringtone type.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = true;
		}
		if (mExternalStorageAvailable) {
			Playlist p = playlist;
			if (p == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item = p.isValidIndex(id)? p.getItem(id) : null;
			if (item != null) {
				// Live streams are refused with a toast, and so is the phone ringtone type on
				// devices without telephony.
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// SetRingtoneService gets the item, the playlist folder and the type;
				// SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
				ringtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", p.folder);
				ringtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
				startService(ringtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void applyToolbarTheme(int color) {
		// A colour of -1 asks for the toolbar theme's primary colour. If the theme attribute does
		// not resolve, toolbarThemeColor keeps its previous value.
		if (color == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
				toolbarThemeColor = color;
			}
		} else {
			toolbarThemeColor = color;
		}
		// The accent defaults to the text colour and is replaced by the theme's accent when the
		// theme attribute resolves.
		toolbarThemeAccent = toolbarThemeColor;
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			toolbarThemeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), toolbarThemeColor);
		}
		// All five control views get the same colour: icons through an SRC_IN colour filter, text
		// views through their text colour.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarThemeColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarThemeColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A swatch colour of -1 leaves the controls background as it is. The text colour is passed
		// on, where -1 again means the theme colour is used.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(textColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio68948_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void onDestroy() {
		// Cancels any running track info fetch and drops the pending item and the service
		// reference before the superclass tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must happen before onStart, which registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio68948_activity_title);

		// The controls stub is inflated with the radio layout. NO_ID leaves the inflated root with
		// the id from its own layout, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) this.findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// Restores the dialog and menu state saved in onSaveInstanceState; a pending fetch
			// item also counts as track info in progress.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent newIntent = getIntent();
		if (newIntent != null) {
			// -1 when the launching intent asks for no particular track.
			autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
			newIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// Runs when the manager is not already busy. An expandable playlist is loaded from its
		// saved file: at once (max age 0) while track info is being restored, otherwise with a
		// maximum age of one day. A fixed playlist is built straight from the resource arrays and
		// shown.
		if (! Radio68948_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio68948_track_types, R.array.Radio68948_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload immediately while track info is shown, otherwise only after 1 day
				long loadPeriod = (showingTrackInfo || trackInfoPending)? 0 : (1000 * 60 * 60 * 24);
				loadPlaylist(loadPeriod);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio68948/radio_playlist_378077_396765_68948";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio68948_track_files, R.array.Radio68948_track_titles, R.array.Radio68948_track_descriptions, R.array.Radio68948_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				setupList();
			}
		} else {
			// The manager is busy, and its broadcast will deliver the playlist. On a fresh start
			// the expandable flags are computed here; otherwise they were restored above.
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio68948_track_types, R.array.Radio68948_track_files);
			}
			// An expand already in progress keeps the refresh spinner going.
			if (Radio68948_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// A colour of -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies
		// a colour.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Dialog 2 keeps its inflated view in trackInfoView, which onPrepareDialog fills and
		// onSaveInstanceState reads for the scroll position. Closing the dialog either way clears
		// showingTrackInfo.
		case 2:
			// Track info dialog
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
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
		case 3:
			// Getting track info progress dialog
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog aborts the fetch and removes the dialog, so the next
			// request builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingAudioItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		// Called from task callbacks. The fetch state is cleared at once, and the dialog work is
		// posted to the main thread through handler.
		trackInfoTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast;
					// The empty stream info is recognised by identity. Real metadata adds the song
					// title under the item title, after a blank line, and builds a block of
					// status, listener and bitrate lines.
					if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
						String line_sep = System.getProperty("line.separator");
						trackInfoTitle = (metadata.getSongTitle().length() > 0)? item.title + line_sep + line_sep + metadata.getSongTitle() : item.title;
						shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_sep +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line_sep +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line_sep +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + line_sep +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The event label depends on whether this uri differs from the last one whose
					// fetch failed.
					Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", isNewBadHtml(item.uri)? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private boolean isNewBadHtml(String uri) {
		// True for any non-null uri other than the last failing one; a null uri never counts.
		return (uri != null && ! uri.equals(lastBadHtml));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section (artist, album, year, stream details, description) shows its heading,
			// line and text only when its value is non-empty, so one layout serves both streams
			// and files.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText =(TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so that it runs after the new description text is
						// laid out.
						if (sv != null) {
							// Restore the saved scroll position
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Showing dialog 3 starts the fetch for pendingAudioItem: stream status for live
			// streams, embedded metadata for assets, and remote metadata otherwise.
			final AudioItem info = pendingAudioItem;
			if (info != null) {
				if (info.type.isLiveStream()) {
					// A live stream whose uri last failed skips the fetch. onError records the
					// failing url, which makes the next request for it skip the fetch.
					if (isNewBadHtml(info.uri)) {
						// Fetch the stream status page from the server
						pendingAudioItem = info;
						StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
							@Override
							public void onLoaded(TrackMetadata2 metadata) {
								showTrackInfo(info, metadata);
							}

							@Override
							public void onError(String url, int code) {
								lastBadHtml = url;
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{info.uri});
						return;
					}
					// Skip a repeated request, show info for empty metadata
					showTrackInfo(info, TrackMetadata2.getEmptyStreamInfo());
					return;
				}
				pendingAudioItem = info;
				// Shared by the asset and remote tasks. Stream details stay empty, and null
				// metadata leaves artist, album and year empty.
				MetadataCallback listener = new MetadataCallback() {
					@Override
					public void onMetadata(TrackMetadata metadata) {
						trackInfoTask = null;
						pendingAudioItem = null;
						removeDialog(3);
						trackInfoTitle = info.title;
						trackInfoArtist = metadata != null ? metadata.artist : "";
						trackInfoAlbum = metadata != null ? metadata.album : "";
						trackInfoYear = metadata != null ? metadata.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = info.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
					}
				};
				if (info.isAsset()) {
					MetadataLoadTask task = new MetadataLoadTask(listener);
					trackInfoTask = task;
					try {
						String assetName = info.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets are opened under the playlist's folder when one is set; for
						// example, folder "a" and uri "b.mp3" open "a/b.mp3".
						String path = (folder != null && ! "".equals(folder))? folder + "/" + assetName : assetName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException ex) {
						// If the asset cannot be opened, the dialog still appears, showing only
						// the title and description.
						ex.printStackTrace();
						trackInfoTask = null;
						pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(info, null);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{info.uri});
				return;
			}
			// No pending item: close the progress dialog and record the error.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
			Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephony != null)
			return (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		// Assume phone if service is unavailable
		return true;
	}

	private void requestWriteSettingsPermission(int requestCode, final int index) {
		// Stores the ringtone request before showing the dialog. OK opens the system
		// write-settings screen for this package with request 50, and onActivityResult resumes
		// from there.
		permissionRequestCode = requestCode;
		pendingPermissionTrack = index;
		// Since this permission needs to be explicitly set, just prompt the user now
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Open settings
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
								Radio68948.this.startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// No permission
								permissionRequestCode = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// No permission
						permissionRequestCode = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	private void showPermissionDialog(String description, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(description);
		// Both buttons share one listener, which tells them apart by the which argument; Back goes
		// to the cancel listener.
		builder.setPositiveButton(R.string.ok_button, buttonListener).setNegativeButton(R.string.cancel_button, buttonListener).setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; below that, no runtime check is made and
		// true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

}
