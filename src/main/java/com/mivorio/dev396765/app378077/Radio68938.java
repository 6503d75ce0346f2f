/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService keeping per-track download state. onCreate builds the playlist
 * straight from array resources, or asks the playlist manager service to load or expand it;
 * PlaylistManagerReceiver then swaps the new list into the adapter and the service. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes each of these, so
 * the bound and requested flags must stay in step with the bindService calls. Context menu actions
 * set tracks as system sounds, which may need storage and write-settings permission round trips;
 * they also share text, show track info through two managed dialogs, and download, cancel or
 * delete cached tracks.
 */
package com.mivorio.dev396765.app378077;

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
 * The activity is its own click listener for the play, pause and stop buttons, and the adapter's
 * listener for track taps and per-track context menus.
 */
public class Radio68938 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener  {

	/**
	 * Ids for the managed dialogs; onCreateDialog builds them and onPrepareDialog fills them, and
	 * both switch on these values.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Static, so every instance of this activity shares one checker; only isParentReachable uses
	 * it.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set in onCreateOptionsMenu only while needRefreshAction is true and null otherwise;
	 * showRefreshAction checks it to decide whether it can expand the action view now or must
	 * defer.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Both flags are written to the saved state, so the refresh action and its pending progress
	 * survive recreation.
	 */
	private boolean needRefreshAction;
	private boolean progressWhenReady;
	/**
	 * The list currently shown; the playlist receiver replaces it, and when the service already
	 * holds the same playlist, onServiceConnected may swap in the service's instance.
	 */
	private Playlist playlist;
	/**
	 * True when the resources describe an expandable playlist; onRestart uses it to reload or
	 * expand, and onStop uses it to save the list.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistAdapter or service connection plays track 0 and clears
	 * it, so the start happens once.
	 */
	private boolean pendingPlaylistLoad;
	private TrackInfoTask infoTask;
	/**
	 * Content of the track info dialog. showTrackInfo or the metadata callback fills it,
	 * onPrepareDialog reads it, and onSaveInstanceState keeps it so the dialog can be rebuilt
	 * after recreation.
	 */
	int trackInfoScroll;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private LocalBroadcastManager localBroadcastManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 as an int; onCreate resolves the real resource id only while it still holds this value.
	 */
	int appNameResId = 0xFFFFFFFF;
	/**
	 * Started when the cache service connects and cancelled in onStop, which ends its loop early.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills its views and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The metadata request now running; cancelling the progress dialog and onDestroy both cancel
	 * it.
	 */
	TrackInfoTask2 trackInfoTask;
	/**
	 * True while the info dialog is meant to be visible; its OK button and its cancel both clear
	 * it.
	 */
	boolean showingTrackInfo;
	private ImageButton stopButton;
	/**
	 * The item whose info is being fetched. It goes into the saved state, and onCreate treats its
	 * presence as a pending info request.
	 */
	AudioItem pendingTrackItem;
	/**
	 * -1 in this field and the next means no sound request is waiting for a permission or settings
	 * result.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	private boolean retainingInstance;
	private static boolean initialized = true;
	private int toolbarColor;
	/**
	 * Overwritten in onStart from the player type preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use and then reused, so each showToast call updates and reshows the same
	 * toast.
	 */
	private Toast statusToast = null;
	/**
	 * The last stream URL whose info request failed with an HTTP or bad-HTML error;
	 * isNewTrackInfoHtml then skips fetching that URL and an empty info dialog is shown instead.
	 */
	volatile String lastBadHtml;
	/**
	 * Replaced in applyToolbarTheme, which tints the player controls with it.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int controlColorAlt = 0xDFFFFFFF;
	/**
	 * serviceBound is set by the connection callback and serviceBindRequested by each bindService
	 * call. onStop unbinds when either is set, so a bind whose callback has not yet arrived is
	 * still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * The last text passed to setTrackTitle; it is stored even when no title view exists, so it
	 * can be saved and restored.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * These flags gate both the menu entries added in onCreateTrackMenu and the handling in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Flipped by progressToggler on each tick so the time text blinks.
	 */
	private boolean progressVisible = false;
	/**
	 * Created when the activity object is constructed on the main thread, so the runnables posted
	 * to it run on the main thread.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is reset
	 * to -1 once it has been used.
	 */
	private int autoPlayTrack = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Builds "title (artist, album, year)" from the parts that are present, appends the uri for
	 * remote items, and wraps the result in the listening_to string. For example, title "Song",
	 * artist "Band", empty album and year "1999" give "Song (Band, 1999)".
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";
		// A null item, or one with neither title nor uri, yields an empty string.
		if (item != null) {
			String album = item.title;

			if (album != null && album.length() > 0) {
				nowPlaying = album;
				String source = item.artist;
				String category = item.album;
				String year = item.year;
				boolean haveSource = source != null && source.length() > 0;
				boolean haveCategory = category != null && category.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parentheses appear only when at least one part is present, and commas appear
				// only between parts that are present, so an item with just a year gives "Song
				// (1999)".
				if (haveSource || haveCategory || haveYear) {
					nowPlaying += " (";
					if (haveSource) {
						nowPlaying += source;
						if (haveCategory) {
							nowPlaying += ", "+category;
						}
						if (haveYear) {
							nowPlaying += ", "+year;
						}
					} else if (haveCategory) {
						nowPlaying += category;
						if (haveYear) {
							nowPlaying += ", "+year;
						}
					} else if (haveYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				// Remote items also get their uri appended after a space, so shared text carries
				// the link.
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}

			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlaying = item.uri;
			}
		}

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with the audio service's playback state, off the main thread. It returns whether any record
	 * changed so that onPostExecute redraws the list. The activity field must be set before
	 * execute, as cacheConnection does, because doInBackground reads it straight away.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

		Radio68938 activity;

		@Override
		protected final Boolean doInBackground(Void[] v) {
			Boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService currentService = activity.audioService;
			if (playlist != null && activity.audioCacheService != null) {
				// Storage state and download permission are read once for the whole pass, not once
				// per item.
				String storageState = Environment.getExternalStorageState();
				boolean canRead = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean canDownload = NetworkState.isDownloadAllowed();
				if (currentService != null) {
					// isPlaying means the service holds this same playlist; when it does not, each
					// item is compared against AudioItem.empty() instead of a live current item.
					boolean isPlaying = playlist.isSamePlaylist(currentService.getPlaylist());
					AudioItem nowPlayingItem = isPlaying ? currentService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// The cancellation check lets onStop end a long pass between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);
							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								// A record marked cached keeps that mark only while storage is
								// readable, the record has a non-empty file name, and that file
								// exists under the cache path. Failing any of these clears the
								// mark.
								if (cacheItem.cached) {
									if (!(canRead && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists())) {
										activity.audioCacheService.setItemCached(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canRead && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setItemCached(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads are requeued only while downloads are allowed,
								// and only for downloadable items that are not live streams.
								if (canDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlaying || !isNowPlayingItem)) {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item takes its state from the live service:
							// STREAMING or PLAYING while it plays, PAUSED while paused, and
							// unchanged otherwise.
							if (isPlaying && isNowPlayingItem) {
								if (currentService.isPlaying()) {
									if (currentService.isStreaming()) {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (currentService.isPaused()) {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.cached) {
									if (!(canRead && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists())) {
										activity.audioCacheService.setItemCached(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canRead && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setItemCached(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private void setAudioAsSound(int type, int viewHolderPosition) {
		// The two pending fields carry the request across the permission and settings round trips.
		// The type (1 ringtone, 2 notification, 3 alarm) is also the permission request code, and
		// the track is the list position; -1 in both means nothing is pending.
		pendingPermissionRequest = type;
		pendingPermissionTrack = viewHolderPosition;
		// Without the storage permission the sound is not set here; the request uses the sound
		// type as its request code, and onRequestPermissionsResult finishes the work using the
		// stored track position.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Both dialog buttons share this listener: the positive button asks for the
				// permission, and the negative button or a cancel drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio68938.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				// Request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// With the permission already granted the sound is set at once and the pending fields
			// are cleared; a type outside 1 to 3 does nothing.
			switch (type) {
				case 1:
					setRingtoneFromItem(viewHolderPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(viewHolderPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(viewHolderPosition, RingtoneManager.TYPE_ALARM);
					break;
				default:
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Positions below zero are ignored, which covers RecyclerView.NO_POSITION (-1) from a row that
	 * is no longer bound.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);

			String eventName = buildEventName();
			String activityName = getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio68938");
		}
	}

	/**
	 * Asks the playlist manager service to load this activity's saved JSON playlist and passes the
	 * maximum age through; PlaylistManagerReceiver handles the loaded and not-loaded broadcasts
	 * that follow.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		// Intent to use to run playlist loading service
		Intent loadPlaylist = new Intent("com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.action.LOAD", null, Radio68938.this, Radio68938_PlaylistManager.class);
		loadPlaylist.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68938_playlist.json");
		loadPlaylist.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadPlaylist);
	}

	/**
	 * Clears the request state at once, then posts the dialog work to the main handler so it runs
	 * on the main thread whichever thread delivers the result.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String statusLines = "";
					// The empty stream info is detected by identity with the shared instance; in
					// that case, and for null, only the item title and description are shown.
					if (info == null || info == TrackMetadata2.getEmptyStreamInfo()) {
						Radio68938.this.trackInfoTitle = item.title;
					} else {
						final String eol = System.getProperty("line.separator");
						// A non-empty song title is added after a blank line, for example "Radio
						// X" plus "Tune" gives "Radio X", an empty line, then "Tune".
						Radio68938.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title+eol+eol+info.getSongTitle() : item.title;
						// A non-zero status selects the online text; listener counts and the
						// bitrate follow, one per line.
						statusLines = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)+eol+
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)+eol+
								getString(R.string.metadata_peak_listeners, info.peakListeners)+eol+
								getString(R.string.metadata_max_listeners, info.maxListeners)+eol+
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					Radio68938.this.trackInfoShoutcast = statusLines;
					Radio68938.this.trackInfoArtist = "";
					Radio68938.this.trackInfoAlbum = "";
					Radio68938.this.trackInfoYear = "";
					Radio68938.this.trackInfoDescription = item.description;
					Radio68938.this.trackInfoScroll = 0;
					Radio68938.this.showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					// The analytics label records whether the uri is still not marked as a failed
					// info URL.
					Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to the local list and to the service's list, which may be the same
	 * object, then stores its enum name under PLAYLIST_MODE so getPlaylistMode reads it back
	 * later; a null or empty message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}


	/**
	 * Like setPlaylistMode, but the service receives the mode through its setter. onClick reads
	 * the playlist's repeat mode to pick the next one, so the playlist field must be updated here
	 * for the cycle to advance.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * Both buttons share one listener, so callers switch on the button id; dismissing by back or
	 * an outside tap reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(onCancelListener).create();
		alert.show();
	}

	/**
	 * Pause is shown only when enableStop is true and the service holds this playlist; in every
	 * other case play is shown. The buttons are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean enableStop) {
		boolean isPlaying = enableStop && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * True for a non-null URL that differs from the last failed one; only one failed URL is
	 * remembered, so a second failure replaces the first.
	 */
	private boolean isNewTrackInfoHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Request codes 1 to 3 are the sound types set by setAudioAsSound, and the track comes from
	 * pendingPermissionTrack. The pending fields are cleared after every result, whether granted
	 * or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Stores the request, then lets the user open the system write-settings screen for this app;
	 * onActivityResult matches the 50 used here and resumes the request.
	 */
	private void requestSettingsPermission(final int type, final int viewHolderPosition) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = viewHolderPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent permissionRequestIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permissionRequestIntent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
							startActivityForResult(permissionRequestIntent, 50);
						}
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// Settings can be changed and the user returns without granting, so the permission
				// is checked again; when granted, setAudioAsSound runs the storage permission step
				// before setting the sound.
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
						setAudioAsSound(pendingPermissionRequest, pendingPermissionTrack);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		// super is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Passing -1 with an unresolvable toolbar theme leaves controlColor at its current value; in
	 * every case controlColorAlt starts as controlColor and then takes the theme accent when a
	 * theme is found.
	 */
	private void applyToolbarTheme(int fontColor) {
		// -1 means: take the color from the toolbar theme
		if (fontColor == 0xFFFFFFFF) {
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				fontColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resId));
				controlColor = fontColor;
			}
		} else {
			controlColor = fontColor;
		}
		controlColorAlt = controlColor;

		int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId), controlColor);
		}

		// The same color tints the play, pause and stop icons and colors the title and time text.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(controlColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(controlColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Needs mounted external storage, a playlist and an item at a valid position. Live streams are
	 * refused, and so is the ringtone type on devices without a phone radio. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type; each failure shows a
	 * long toast naming the sound type.
	 */
	private void setRingtoneFromItem(int viewHolderPosition, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(viewHolderPosition)) {
					item = playlist.getItem(viewHolderPosition);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast unableToSetLiveStream = Toast.makeText(Radio68938.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
						unableToSetLiveStream.show();
					} else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast unableToSetWifiRingtone = Toast.makeText(Radio68938.this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						unableToSetWifiRingtone.show();
					} else {
						Intent setRingtone = new Intent(this, SetRingtoneService.class);
						setRingtone.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
						setRingtone.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtone.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtone);
					}
				} // else no item at view holder position
				else {
					Toast noItemError = Toast.makeText(Radio68938.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					noItemError.show();
				}
			} // else no playlist
			else {
				Toast noPlaylistError = Toast.makeText(Radio68938.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				noPlaylistError.show();
			}
		} // else no external storage
		else {
			Toast noExternalStorage = Toast.makeText(Radio68938.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
			noExternalStorage.show();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor first, then takes the item from the adapter. Nothing is played
	 * unless the service is connected.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// play it
			Intent play = new Intent(audioService.getPlayAction(), null, Radio68938.this, audioService.getClass());
			play.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
			startService(play);
			// Clearing the cached title view makes the next refreshPlaybackUi read the now-playing
			// text from the service again.
			trackTitleView = null;

			// When no connection is up, binding here lets onServiceConnected refresh the UI; when
			// connected, the UI is refreshed now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(play, playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}


	@Override
	protected void onToolbarSwatchReady(final int vibrant, int contrast) {
		// -1 means no swatch color, so the controls bar keeps its background; the contrast color
		// goes to applyToolbarTheme, which treats -1 as "use the toolbar theme".
		if (vibrant != 0xFFFFFFFF) {
			toolbarColor = vibrant;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(contrast);
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * On connect, the UI is refreshed and the two playlists are reconciled. A non-empty service
	 * list with the same identity replaces the local one, so its cursor and state are shown; when
	 * the service has no list or an empty one, the local list is given to it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
			audioService = (AudioService) ((ServiceBinder) arg1).serviceRef.get();
			serviceBound = true;

			// ensure the play button is shown/hidden properly
			refreshPlaybackUi();
			// Paused on this playlist: start blinking the time text, as the Paused broadcast
			// would.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (progressToggler != null) {
					progressToggler.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit auto-play track wins over pendingPlaylistLoad; both are cleared so
				// the start happens once, whichever of this callback or refreshPlaylistAdapter
				// first sees both a playlist and a service.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlaylistLoad = false;
				} else if (pendingPlaylistLoad) {
					playTrack(0);
					pendingPlaylistLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at its files and a reconciliation pass starts; the
	 * task's activity field is set before execute because doInBackground reads it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) arg1).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio68938_cache.dat");
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Radio68938.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			infoTask = null;
		}
	};

	/**
	 * Play starts the service at the playlist's current index, or 0 without a playlist. Prev and
	 * next go through the service when it holds this playlist, and otherwise only move the local
	 * cursor and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back
	 * to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int currentId = v.getId();
			if (currentId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent play = new Intent(audioService.getPlayAction(), null, Radio68938.this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					play.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
					play.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
					startService(play);

					String eventName = buildEventName();
					String activityName = getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio68938");
				}
			} else if (currentId == R.id.pause) {
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null, Radio68938.this, audioService.getClass());
					startService(pause);
				}
			} else if (currentId == R.id.stop) {
				if (audioService != null) {
					Intent pause = new Intent(audioService.getStopAction(), null, Radio68938.this, audioService.getClass());
					startService(pause);
				}
			} else if (currentId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent previous = new Intent(audioService.getPreviousAction(), null, Radio68938.this, audioService.getClass());
					startService(previous);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast noPlaylist = Toast.makeText(Radio68938.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					noPlaylist.show();
				}
			} else if (currentId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent next = new Intent(audioService.getNextAction(), null, Radio68938.this, audioService.getClass());
					startService(next);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast noPlaylist = Toast.makeText(Radio68938.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					noPlaylist.show();
				}
			} else if (currentId == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (currentId == R.id.indicator_repeat) {
				// A missing playlist or repeat mode counts as OFF, so the first tap turns on
				// ONE_TRACK.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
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
	}

	/**
	 * Gives "radio_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase()+"_event";
	}

	/**
	 * Publishes an empty playlist holding the path, an id equal to the class name, the stored
	 * shuffle mode and repeat OFF through the manager's static current playlist, before the
	 * service is started. It then asks the manager to expand the four parallel track arrays and
	 * save the result, and shows refresh progress until an expanded broadcast or an expanding
	 * error arrives.
	 */
	private void startPlaylistExpand() {
		Intent expandPlaylist = new Intent("com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68938_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio68938/radio_playlist_378077_396765_68938";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Radio68938_PlaylistManager.setCurrentPlaylist(builder.build());
		expandPlaylist.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68938_track_files);
		expandPlaylist.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68938_track_titles);
		expandPlaylist.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68938_track_descriptions);
		expandPlaylist.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68938_track_types);
		expandPlaylist.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68938_playlist.json");
		expandPlaylist.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylist);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist on later calls, then
	 * scrolls to the listIndex that savePlaylistState stored. A pending auto-play is then
	 * consumed.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// Set up the adapter for the list
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68938));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int scrollIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}
		if (playlist != null && audioService != null) {
			boolean startPlaying = true;
			// Playback starts only when the service is stopped, or paused on another playlist. If
			// the service is already playing this list, startPlaying is false and the request is
			// dropped without restarting anything.
			if (autoPlayTrack >= 0) {
				boolean isInService = playlist.isSamePlaylist(audioService.getPlaylist());
				// only start playing if the service is stopped, or paused on another playlist
				if (audioService.isStopped()) {
				} else if (audioService.isPaused() && !isInService) {
				} else {
					startPlaying = false;
				}
				if (startPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingPlaylistLoad = false;
			} else if (pendingPlaylistLoad) {
				boolean isInService = playlist.isSamePlaylist(audioService.getPlaylist());
				// only start playing if the service is stopped, or paused on another playlist
				if (audioService.isStopped()) {
				} else if (audioService.isPaused() && !isInService) {
				} else {
					startPlaying = false;
				}
				if (startPlaying) {
					playTrack(0);
				}
				pendingPlaylistLoad = false;
			}
		}
	}

	/**
	 * Handles the playlist manager's results. The loaded and expanded cases both install the
	 * manager's current playlist with repeat OFF and the stored shuffle mode, pass it to the
	 * service, refresh the adapter, and hand it to the service again when the service was
	 * following the old list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the
				// previous list; a service with no playlist counts as following.
				boolean isInService = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					isInService = (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist freshPlaylist = Radio68938_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// replace the playlist in the service
					replacePlaylistOnService(playlist);

					// refresh the adapter
					refreshPlaylistAdapter();

					// save the refreshed list
					savePlaylist();

					// Here audioService is non-null, because isInService can only be true when it
					// was non-null.
					if (isInService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (progressToggler != null) {
							progressToggler.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// previous playlist could not be loaded, so start it expanding again
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, except the list is not saved here, because the expand
				// request already asked for saving, and the refresh progress is hidden even when
				// no playlist came back.
				boolean isInService = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					isInService = (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist freshPlaylist = Radio68938_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// replace the playlist in the service
					replacePlaylistOnService(playlist);

					// refresh the adapter
					refreshPlaylistAdapter();

					if (isInService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is an enum name parsed with valueOf; only ERROR_EXPANDING
				// changes the UI, by hiding the refresh progress.
				String extra = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
				if (extra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone-set and error actions, but neither case takes any
	 * action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist, so another list's playback
	 * does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
				switch (state) {
					// Playing shows pause, stops the blink and forces the time text visible, so it
					// is not left hidden partway through a blink.
					case Playing: {
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						// stop blinking the current time
						if (progressToggler != null && currentTimeView != null) {
							progressToggler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
					// Paused shows play and starts blinking the time text.
					case Paused:
						updatePlayPauseButtons(false);
						// blink the current time
						if (progressToggler != null) {
							progressToggler.start();
						}
						break;
					// A new track is preparing: show its title and reset the seek bar and time to
					// zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// stop blinking the current time
						if (progressToggler != null && currentTimeView != null) {
							progressToggler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar may have been dropped in onStop, so it is looked up again
						// before it is reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						// stop blinking the current time
						if (progressToggler != null && currentTimeView != null) {
							progressToggler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// Redrawn after every state change so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			}
			else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. While the service is stopped, a
				// non-empty text is blanked unless the title already reads no-track, so a stale
				// title is not shown.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						status = "";
					}
				}
				setTrackTitle(status);
			}
			else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line in place of the now-playing text.
				String extra = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
				if (extra != null) {
					setTrackTitle(extra);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean canWriteSettings() {
		// Before Android M (API 23) there is no separate settings permission, so this returns
		// true.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : android.provider.Settings.System.canWrite(this);
	}

	/**
	 * Gives the label used in toasts; any value other than the three RingtoneManager types throws,
	 * and setRingtoneFromItem is only called with those three.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio68938_activity_title);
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
		// Parent activity class names come from an array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper, which gets this activity and the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Inflates the controls stub, wires the buttons and list, restores saved state, reads the
	 * auto-play extra, then picks a playlist source. If the manager is not already loading, an
	 * expandable list is loaded from the saved JSON, and any other list is built straight from the
	 * four array resources and shown. If the manager is busy, only the flags are set and its
	 * broadcasts deliver the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio68938_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID makes the inflated view keep the id declared in its own layout instead of
			// taking one from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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
		if (appNameResId == 0xFFFFFFFF) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean trackInfoRequested;
		// A saved pending item means an info fetch was running, so it is treated as a track info
		// request.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScroll = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRequested = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingPlaylistLoad = false;
		// With a track info dialog showing or requested, a max age of 0 is passed instead of one
		// day.
		if (!Radio68938_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio68938_track_types, R.array.Radio68938_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// a saved playlist may be up to one day old
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio68938/radio_playlist_378077_396765_68938";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio68938_track_files,
						R.array.Radio68938_track_titles,
						R.array.Radio68938_track_descriptions,
						R.array.Radio68938_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Without saved state the expandable flags are recomputed from resources; with saved
			// state they were restored above.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68938_track_types,
						R.array.Radio68938_track_files);
			}
			if (Radio68938_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyToolbarTheme to take the control color from the toolbar theme.
		applyToolbarTheme(0xFFFFFFFF);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info request and drops the pending item and service reference before the
	 * activity goes away.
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

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list scroll position and playback state, which refreshPlaylistAdapter reads
		// later.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists, the manager's last status decides what to do: EXPANDED expands
		// again, SAVED reloads with a one-day maximum age, and other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio68938_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is written only when present, so after restore a null item means no
		// fetch was running.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise no
		// scroll key is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScroll = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScroll);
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Releases everything onStart set up. The list is saved unless the manager is already saving,
	 * the cache task is cancelled, both services are unbound, and all three receivers are
	 * unregistered and nulled so onStart registers them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio68938_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindService was called when either flag is set, so it is unbound even if the connection
		// callback never arrived.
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
		// progressUpdater can be posted on either view, so it is removed from both.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// Stopping the blink could leave the time hidden, so it is made visible again.
		if (progressToggler != null) {
			progressToggler.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		// Dropping these cached views makes the next refresh look them up and reset the title from
		// the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// The requested flag stops a second bind while the first connection is still pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// bind to Service
			Intent bindIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, Radio68938.this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			// cacheBound takes bindService's return value, so a bind that failed is not unbound in
			// onStop.
			cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop nulls the field after
		// unregistering, so the two stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Gives the playlist to the service. If the service already holds a list with a different
	 * identity, it returns and leaves the service untouched. Otherwise it keeps the service's
	 * current track selected in the new list and copies the playback state.
	 */
	private void replacePlaylistOnService(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// The comparison is against the field, while the rest uses the parameter; the
				// receivers pass the field itself.
				if (!audioPlaylist.matches(this.playlist)) {
					if (!audioPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// keep the track the service is on as the current one
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Publishes the playlist through the manager's static current playlist before starting the
	 * save request for the JSON file.
	 */
	private void savePlaylist() {
		// Intent to use to run playlist saving service
		Intent loadPlaylist = new Intent("com.mivorio.dev396765.app378077.Radio68938.PlaylistManager.action.SAVE", null, Radio68938.this, Radio68938_PlaylistManager.class);
		loadPlaylist.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68938_playlist.json");

		Radio68938_PlaylistManager.setCurrentPlaylist(playlist);
		startService(loadPlaylist);
	}

	/**
	 * Entries from onCreateTrackMenu carry the action in their group id and the track position in
	 * their item id. Groups 1 to 3 set sounds through the settings and storage permission steps, 4
	 * shares, 6 shows info, 11 to 13 and 19 manage downloads, 14 and 15 play, and 16 to 18 pause,
	 * stop or reset progress.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Entries without an item id go straight to the superclass.
		if (itemId != RecyclerView.NO_ID) {
			int menuId = item.getGroupId();

			switch (menuId) {
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setAudioAsSound(1, itemId);
						} else {
							requestSettingsPermission(1, itemId);
						}
					}
					return true;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setAudioAsSound(2, itemId);
						} else {
							requestSettingsPermission(2, itemId);
						}
					}
					return true;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setAudioAsSound(3, itemId);
						} else {
							requestSettingsPermission(3, itemId);
						}
					}
					return true;
				case 4:
					if (shareAllowed) {
						Intent playingIntent = null;
						if (playlist != null) {
							// The share text falls back to the app name when formatNowPlaying
							// yields nothing.
							AudioItem item1 = playlist.getItem(itemId);
							if (item1 != null) {
								String nowPlaying = formatNowPlaying(item1);

								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(Radio68938.this, appNameResId));
								}

								playingIntent = new Intent(android.content.Intent.ACTION_SEND);
								playingIntent.setType("text/plain");
								playingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (playingIntent != null) {
							startActivity(playingIntent);
							return true;
						}
					}
					return true;
				// Only records the item and opens the progress dialog; the fetch itself starts in
				// onPrepareDialog.
				case 6:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(itemId);
						if (item1 != null) {
							boolean isLivestream = item1.type.isLiveStream();
							pendingTrackItem = item1;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				// Downloads the track and passes the cache service a PendingIntent that plays it.
				// The intent carries the track index, playlist id, manager prefix, title and a
				// PendingIntent that loads this playlist's JSON file.
				case 11:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(itemId);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from IdGenerator,
							// because PendingIntents that differ only in extras are treated as the
							// same one.
							int requestCode = IdGenerator.next();
							Playlist duplicate = playlist;
							String title = item1.title;
							Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, Radio68938.this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
							if (duplicate != null) {
								playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", duplicate.id);
							}
							playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68938_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
							}
							Intent loadIntent = Radio68938_PlaylistManager.createLoadIntent(this, "Radio68938_playlist.json");
							playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingPlayIntent != null) {
								// A bound cache service is called directly; otherwise the cache
								// service is started with a DOWNLOAD intent carrying the same play
								// intent.
								if (audioCacheService != null) {
									audioCacheService.download(item1.uri, false, true, pendingPlayIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item1.uri);
									downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(downloadIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							String eventName = buildEventName();
							String activityName = getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio68938");
						}
					}
					return true;
				case 12:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(itemId);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(item1.uri);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item1.uri);
								downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							return true;
						}
					}
					return true;
				// Cancelling a download needs a bound cache service; unlike queue and delete, it
				// has no intent fallback.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem item1 = playlist.getItem(itemId);
						if (item1 != null) {
							audioCacheService.cancelDownload(item1.uri);
							return true;
						}
					}
					return true;
				case 19:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(itemId);
						if (item1 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(item1.uri);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item1.uri);
								startService(downloadIntent);
							}
							return true;
						}
					}
					return true;
				// These two cases break out of the switch, so only they reach the analytics event
				// after it.
				case 14:
				case 15: {
					playTrack(itemId);
				}
				break;
				// Pause applies only when the service holds this playlist and the entry is its
				// current track; otherwise the entry does nothing.
				case 16: {
					boolean processed = false;
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isPlaying && playlist.isCurrentIndex(itemId)) {
							processed = true;
						}
					}
					if (processed) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent play = new Intent(audioService.getPauseAction(), null, Radio68938.this, audioService.getClass());
						startService(play);
						return true;
					}
				}
				return true;
				case 17: {
					boolean processed = false;
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isPlaying && playlist.isCurrentIndex(itemId)) {
							processed = true;
						}
					}
					if (processed) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent play = new Intent(audioService.getStopAction(), null, Radio68938.this, audioService.getClass());
						startService(play);
						return true;
					}
				}
				return true;
				// For the service's current track the player is released before its saved progress
				// is reset to zero; for any other track only the progress is reset, which needs
				// the cache service.
				case 18: {
					boolean processed = false;
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isPlaying && playlist.isCurrentIndex(itemId)) {
							processed = true;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.releasePlayer();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}
						} else if (audioCacheService != null) {
							processed = true;
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
					}
					if (processed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return true;
					}
				}
				return true;
				default:
					return super.onContextItemSelected(item);
			}


			String eventName = buildEventName();
			String activityName = getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio68938");

			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, while the list position uses
	 * the activity-private file from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored mode wins. Without one, the playlist's mode is used, then the service's, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String storedMode = preferences.getString("PLAYLIST_MODE", null);
			if (storedMode != null) {
				shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
			}
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playback state name and current track index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds this same playlist, whether it is playing, paused or
		// stopped.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean hasPhoneRadio() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a phone radio, so the ringtone option stays
		// available.
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Each entry uses its action as the group id and the row position as the item id, which
	 * onContextItemSelected decodes; the info entry is added only for a non-null item, and the
	 * ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it sets
	 * progressWhenReady so onCreateOptionsMenu shows the progress once the menu is built.
	 */
	private void showRefreshAction() {
		boolean showProgress = true;
		if (refreshMenuItem != null) {
			showProgress = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		progressWhenReady = showProgress;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is set only when no title
	 * view is cached, which playTrack and onStop arrange by clearing it.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int duration = audioService.getPosition();
				String text = "0:00";
				// A position of -1 shows "0:00".
				if (duration != -1) {
					text = TimeFormatter.format(duration);
				}
				setCurrentTimeText(text);

				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing first means repeated refreshes do not start several update loops.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Each run shows the service position and posts itself again after 1000 ms on whichever view
	 * it uses, only while the service is playing; once playback stops, the loop ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int duration = audioService.getPosition();
					if (duration != -1) {
						seekBar.setProgress(duration);
						setCurrentTimeText(TimeFormatter.format(duration));
					} else {
						seekBar.setProgress(duration);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int duration = audioService.getPosition();
					if (duration != -1) {
						setCurrentTimeText(TimeFormatter.format(duration));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible, so it blinks while playback is
	 * paused.
	 */
	private BlinkTimer progressToggler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});


	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The inflated view is kept so onPrepareDialog can fill it each time; OK and cancel
			// both mark the dialog as no longer showing.
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								Radio68938.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Radio68938.this.showingTrackInfo = false;
							}
						}).create();
				return alert;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pDialog = new ProgressDialog(this);
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				// Cancelling the wait cancels the running request and removes the dialog so a
				// fresh one is built next time; with no task running it only dismisses.
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return pDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				// Each of the five sections is shown with its text when its field is non-empty and
				// hidden with its heading and divider line otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView nameView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (nameView != null) {
						nameView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView description = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoArtist);
							description.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					description = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoAlbum);
							description.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					description = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoYear);
							description.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					description = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoShoutcast);
							description.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out.
								scrollView.post(new Runnable() {
									public final void run() {
										scrollView.scrollTo(0, trackInfoScroll);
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
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				// Live streams fetch stream info unless their URL failed before, in which case
				// empty info is shown at once. Other items read media metadata: assets through
				// MetadataLoadTask and remote files through RemoteInfoTask.
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewTrackInfoHtml(item.uri)) {
							pendingTrackItem = item;
							StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.LoadListener() {
							    	@Override
							    	public void onLoaded(TrackMetadata2 result) {
									showTrackInfo(item, result);
							    	}

							    	@Override
							    	public void onError(String url, int code) {
							    		// Only HTTP and bad-HTML errors mark the URL, so other
							    		// error codes let the next request try again.
							    		if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
							    			lastBadHtml = url;
							    		}
							    	}
							    });
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
						}
					} else {
						pendingTrackItem = item;
						MetadataCallback listener = new MetadataCallback() {
							@Override
							public void onMetadata(TrackMetadata metadata) {
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								trackInfoTitle = item.title;
								trackInfoArtist = metadata != null ? metadata.artist : "";
								trackInfoAlbum = metadata != null ? metadata.album : "";
								trackInfoYear = metadata != null ? metadata.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScroll = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_SHOW_TRACK_INFO);
								Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
							}
						};
						boolean isLocal = item.isAsset();
						if (isLocal) {
							MetadataLoadTask task = new MetadataLoadTask(listener);
							trackInfoTask = task;
							try {
								String trackFilename = item.uri;
								String playlistDir = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder, for example
								// folder "music" and uri "a.mp3" open "music/a.mp3".
								if (playlistDir != null && !"".equals(playlistDir)) {
									trackFilename = playlistDir+"/"+trackFilename;
								}
								AssetFileDescriptor fileInfo = getAssets().openFd(trackFilename);
								task.execute(fileInfo);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// No pending item means nothing to fetch, so the progress dialog is removed.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is kept as an always-visible action with its icon when shareVisible is true and
		// removed otherwise.
		if (shareVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable lists; progress deferred by
		// showRefreshAction is shown now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// acted false lets the superclass handle the item as well. The repeat options act only
		// with a playlist, while the shuffle options always hand on after applying the mode.
		boolean acted = true;
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
				} else {
					acted = false;
				}
				break;
			case R.id.repeat_mode_single:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
				} else {
					acted = false;
				}
				break;
			case R.id.repeat_mode_all:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
				} else {
					acted = false;
				}
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				// also handed on to the superclass
				acted = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				// also handed on to the superclass
				acted = false;
				break;
			// The scroll position and state are saved before expansion replaces the list.
			case R.id.refresh:
				// save the list
				savePlaylistState();

				// start downloading the playlist
				startPlaylistExpand();

				String eventName = buildEventName();
				String activityName = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio68938");

				Analytics.trackEvent("Radio", "Refresh", null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, Radio68938.this, audioService.getClass());
					startService(stop);
				}
				break;
			case R.id.share:
				// With a track in the service, the share text is its now-playing text plus a
				// remote item's uri; otherwise the playlist's current item is formatted; and with
				// neither, the app name is used.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String status = audioService.getNowPlayingText();
					if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, status);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(Radio68938.this, appNameResId));
				}
				Intent showShareList = new Intent(Intent.ACTION_SEND);
				showShareList.setType("text/plain");
				showShareList.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(showShareList);
				break;
			default:
				acted = false;
				break;
		}
		if (acted) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
