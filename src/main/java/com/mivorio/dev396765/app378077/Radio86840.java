package com.mivorio.dev396765.app378077;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Radio86840 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	private static boolean trackInfoEnabled = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable is the only shown caller and
	 * passes it the "material" key.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	/**
	 * Created on the thread that constructs the activity, which is the main thread, so Runnables
	 * posted here from metadata callbacks can safely touch dialogs and show toasts.
	 */
	private final Handler handler = new Handler();

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state, and the stop handling compares it with the no_track string to decide whether
	 * to blank the status line.
	 */
	private String statusText;

	/**
	 * Overwritten from PodcastPreferences on every onStart, so this initial STREAM value only
	 * holds before the first start.
	 */
	private PlayerType sourceType = PlayerType.STREAM;
	/**
	 * Null until playbackConnection connects and cleared only in onDestroy, so it keeps the last
	 * service across onStop and onStart; every playback path checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects. The context-menu download and delete actions fall back to
	 * starting AudioCacheService with an Intent while it is null.
	 */
	private AudioCacheService cacheService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list this activity shows. It is built from resources in onCreate, or replaced when the
	 * playlist manager broadcasts a loaded or expanded list, so it can stay null until that
	 * broadcast arrives.
	 */
	private Playlist playlist;

	/**
	 * When true and no autoPlayTrack is set, track 0 starts once both the service and the playlist
	 * are ready. onCreate sets it to false, and each consumer resets it after use.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching Intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * Whichever of onServiceConnected and refreshPlaylistView first sees both a service and a
	 * playlist consumes it and sets it back to -1.
	 */
	private int autoPlayTrack = -1;

	private TrackInfoTask metadataLoader;

	// Action menu shortcuts
	private boolean needRefreshAction;

	/**
	 * True from the bindService call until onStop unbinds. It stops onStart from binding twice
	 * while a connection is still pending, and tells onStop to unbind even if onServiceConnected
	 * never ran.
	 */
	private boolean serviceBinding;

	/**
	 * Obtained in onCreate; onStart and onStop use it to register and unregister all three
	 * receivers, so it has to exist before the first onStart.
	 */
	private LocalBroadcastManager broadcastManager;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Called by AudioListAdapter when a row is tapped. A negative position such as -1 is ignored;
	 * any other value goes to playTrack, which makes it the current index and asks the service to
	 * play it, and then a Play analytics event is logged.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0) return;

		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio86840");
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" and uri "u" give "Song (A, 1999) u"
	 * inside the listening_to text. Without a title only the uri is used, and with neither the
	 * result is empty.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		// A title is needed for the metadata form. Artist, album and year are added in that fixed
		// order inside one pair of parentheses and joined by ", ", so artist "A" with year "1999"
		// and no album gives "(A, 1999)".
		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			final String artistTag = item.artist;
			final String albumTag = item.album;
			final String yearTag = item.year;

			final boolean hasArtist = (artistTag != null) && (artistTag.length() > 0);
			final boolean hasAlbum = (albumTag != null) && (albumTag.length() > 0);
			final boolean hasYear = (yearTag != null) && (yearTag.length() > 0);
			label = item.title;
			if (hasArtist || hasAlbum || hasYear) {
				label += " (";
				if (hasArtist) {
					label += artistTag;
					if (hasAlbum) {
						label += ", " + albumTag;
					}
					if (hasYear) {
						label += ", " + yearTag;
					}
				} else if (hasAlbum) {
					label += albumTag;
					if (hasYear) {
						label += ", " + yearTag;
					}
				} else if (hasYear) {
					label += yearTag;
				}
				label += ")";
			}
			// Only remote items get their uri appended after a space, so a local track's label
			// holds just the title part.
			if (item.isRemote()) {
				if (label.length() > 0) label += " ";
				label += item.uri;
			}
		} else {
			if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
				label = item.uri;
			}
		}

		// An empty label returns "" rather than wrapping nothing in listening_to. Both share paths
		// test for length 0 and then fall back to the app name.
		return (label.length() > 0) ? getString(R.string.listening_to, label) : "";
	}

	/**
	 * Group ids passed to menu.add, with the track index as the item id. onCreateTrackMenu adds
	 * items only for info, ringtone, notification, alarm and share; onContextItemSelected also has
	 * branches for the other ids.
	 */
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION = 2;
	private static final int MENU_SET_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_RESUME = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET = 18;
	private static final int MENU_DELETE_CACHED = 19;
	/**
	 * Feature switches. Each one is checked when the context menu is built and again when its item
	 * is handled, so turning one off hides the entry and also blocks its action.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true the toolbar share action is always shown with its icon; when false it is removed
	 * from the inflated menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Builds the long-press menu only for a valid index in a non-null playlist. The header is the
	 * track title, and track info is offered only when the item exists. The ringtone entry also
	 * needs a cellular phone, because setAsRingtoneOfType refuses that type without one.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(MENU_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(MENU_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// The service gets this activity's playlist before the play Intent, so it plays
				// from this list; the track index is the list's current index, or 0 with no
				// playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					// The service field and the PLAYER_TYPE extra are both set to 3 here, as in
					// every other path that hands a playlist to the service.
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio86840");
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
				// If the service is playing this list, the service moves to the previous track.
				// Otherwise only this list's current index moves back and the rows are redrawn to
				// mark the new current row; with no playlist an error toast is shown.
				if (isPlayingPlaylist()) {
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
				// Same split as previous: the service advances when it plays this list, otherwise
				// the local list advances with reason MANUAL and the rows are redrawn.
				if (isPlayingPlaylist()) {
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
				// Toggles the mode; any value other than SEQUENTIAL, including SHUFFLE, switches
				// back to SEQUENTIAL. setShuffleMode saves the new value and shows the toast text.
				if (getPlaylistShuffle() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
				// a null mode counts as OFF, so the first tap then selects ONE_TRACK.
				Playlist.RepeatMode repeat = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept so start and stopRefreshAnimation can expand and collapse it.
		// If a refresh began before the menu existed, progressPending is true and the animation
		// starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Options menu handler. Cases that set handled return true; the rest, including the shuffle
	 * cases, which change the mode but leave handled false, are passed on to
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			{
				String message = "";
				// The message comes first from the service's now-playing text, skipped when empty
				// or equal to no_track, with a remote track's uri appended. Without a service
				// track it uses buildTrackLabel on this list's current item, and if the result is
				// still empty it falls back to the app name.
				if ((audioService != null)
						&& audioService.hasTrack()) {
					String name = audioService.getNowPlayingText();
					if ((name != null) && (name.length() > 0)
							&& !name.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, name);
					}
					AudioItem track = audioService.getCurrentItem();
					if ((track != null) && track.isRemote()) {
						if (message.length() > 0) message += " ";
						message += track.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					message = buildTrackLabel(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(i);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF,
					null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position and playback state are saved before the manager is asked to
			// expand the list, and expandPlaylist also starts the refresh spinner.
			savePlaybackState();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio86840");
			Analytics.trackEvent("Radio", "Refresh", null);
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the system write-settings screen, the stored save resumes only if the
		// permission is now granted and both pending values are set; otherwise the pending values
		// are cleared. Every result is then passed to super.
		switch (requestCode) {
		case PERMISSIONS_REQUEST_WRITE_SETTINGS: {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingSaveTrack != -1)) {
					saveAudioAs(pendingRequestCode, pendingSaveTrack);
				}
			} else {
				pendingRequestCode = -1;
				pendingSaveTrack = -1;
			}
			break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 serve both as the runtime permission request code and as the selector
	 * in saveAudioAs and onRequestPermissionsResult for the ringtone type; 50 tags the
	 * write-settings activity result.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
	private int pendingRequestCode = -1;
	/**
	 * pendingSaveTrack holds the track index passed to saveAudioAs and
	 * requestWriteSettingsThenSave. The ringtone type comes from pendingRequestCode. -1 in both
	 * marks nothing pending.
	 */
	private int pendingSaveTrack = -1;
	/**
	 * Records the pending request and track, then acts at once if storage write is granted and
	 * clears the pending values. Otherwise it either shows a rationale dialog, whose OK asks for
	 * the permission with pendingRequestCode, or asks directly. onRequestPermissionsResult later
	 * reads pendingSaveTrack to finish. A code other than 1 to 3 in the granted branch matches no
	 * case, but the pending values are still cleared.
	 */
	@SuppressWarnings("deprecation")
	private void saveAudioAs(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingSaveTrack = trackIndex;
		int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
			// We can continue.
			switch (requestCode) {
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
				setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
				setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
				setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingSaveTrack = -1;
		} else {
			// We need a permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show a dialog to request the permission with explanation.
				showOptionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
						// Both dialog buttons share this listener, so the button id picks the
						// action; only the positive button requests the permission, and anything
						// else drops the pending save.
						switch (i) {
						case DialogInterface.BUTTON_POSITIVE:
							// OK
							ActivityCompat.requestPermissions(Radio86840.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel
							pendingRequestCode = -1;
							pendingSaveTrack = -1;
							break;
						}
						}
					},
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						// Cancel
						pendingRequestCode = -1;
						pendingSaveTrack = -1;
						}
					}
				);
			} else {
				// No rationale is needed, so the system prompt is requested directly with the
				// caller's code; the result arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
	}

	/**
	 * Each storage request code maps to one ringtone type and uses the stored pendingSaveTrack. An
	 * empty or denied result sets nothing. The pending values are cleared after every result,
	 * including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOfType(pendingSaveTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOfType(pendingSaveTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOfType(pendingSaveTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		pendingRequestCode = -1;
		pendingSaveTrack = -1;
	}

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks Radio86840_PlaylistManager to expand the playlist. A template with the asset path,
	 * AUTOMATIC source, stored shuffle mode, repeat OFF and this class name as id is put in the
	 * manager's static slot before the service starts. The Intent carries the four resource array
	 * ids and the json filename, and asks for a save after expanding. The answer arrives as
	 * PLAYLIST_EXPANDED or an ERROR broadcast, and either one stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent i;
		i = new Intent("com.mivorio.dev396765.app378077.Radio86840.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86840_PlaylistManager.class);
		final Playlist.PlaylistBuilder expandable = new Playlist.PlaylistBuilder(this);
		expandable.path = "Radio86840/radio_playlist_378077_396765_86840";
		expandable.source = Playlist.PlaylistSource.AUTOMATIC;
		expandable.shuffleMode = getPlaylistShuffle();
		expandable.repeatMode = Playlist.RepeatMode.OFF;
		expandable.id = getClass().getName();
		Radio86840_PlaylistManager.setCurrentPlaylist(expandable.build());
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86840_track_files);
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86840_track_titles);
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86840_track_descriptions);
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86840_track_types);
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio86840_playlist.json");
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved json, passing the maximum age the caller allows. onCreate
	 * passes MS_PER_DAY or 0 and onRestart passes MS_PER_DAY; a PLAYLIST_NOT_LOADED reply makes
	 * the receiver fall back to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent i = new Intent("com.mivorio.dev396765.app378077.Radio86840.PlaylistManager.action.LOAD", null, this, Radio86840_PlaylistManager.class);
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio86840_playlist.json");
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	/**
	 * Null before the options menu is built and whenever the menu has no refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was asked for while no menu item existed. It is saved in
	 * instance state, and onCreateOptionsMenu starts the animation once the item exists.
	 */
	private boolean progressPending;

	private void startRefreshAnimation() {
		boolean startedAnimation = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startedAnimation = true;
		}
		// Example: with no menu yet nothing expands and progressPending becomes true; with the
		// item present it expands and the flag becomes false.
		progressPending = !startedAnimation;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Computed from Playlist.isExpandable over the track type and file arrays. It decides whether
	 * onCreate loads through the manager, whether onStop saves, and whether onRestart reloads; it
	 * survives recreation through instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause; the shown code does
	 * not read it otherwise.
	 */
	private boolean retainingConfig;
	/**
	 * The last stream url whose info request failed with an HTTP or bad-HTML error. isNewBadHtml
	 * uses it to skip asking again for that url, and it is kept in instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Starts each visible period: refreshes the player type, binds the playback and cache
	 * services, and registers the three receivers. The UI refresh at the end only has an effect
	 * when audioService still holds a service from an earlier binding.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		sourceType = PodcastPreferences.getPlayerType(this);

		// Bind to service
		if (!serviceBound && !serviceBinding) {
			// Set before bindService so a second onStart, or playTrack, doesn't bind again while
			// this connection is pending.
			serviceBinding = true;
			Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			// cacheBound takes bindService's return value, so a failed bind leaves it false and
			// the next onStart tries again.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create receivers
		if (audioReceiver == null) {
			// Each receiver is created only while its field is null. onStop unregisters and nulls
			// all three, so each start registers each receiver once.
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

		// Playlist
		if (playlistReceiver == null) {
			// These five manager actions are the replies to the load, expand and save requests
			// made by onCreate, onRestart, expandPlaylist and savePlaylist.
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio86840.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio86840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio86840.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio86840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio86840.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// audioService is not cleared in onStop, so after a restart this can refresh controls from
		// the previous service before the new connection arrives.
		refreshPlaybackUi();
	}

	private boolean serviceBound = false;
	/**
	 * Receives the AudioService through the ServiceBinder's reference. That reference can yield
	 * null, which later steps check before use.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// Get service
			audioService = (AudioService) binder.serviceRef.get();
			// Set before refreshPlaybackUi so later unbinding in onStop knows a live connection
			// exists.
			serviceBound = true;
			refreshPlaybackUi();
			// A paused service playing this list gets the blinking time display back, because
			// onStop stops the blinker.
			if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) blinker.start();
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						// Get playlist from activity
						audioService.setPlaylist(playlist);
						// An empty or missing service playlist takes this activity's list, with
						// autoplay turned off.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else {
						// Retain the service playlist if it is the same one
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// When the service already holds the same playlist, the activity
							// adopts the service's instance and hands it to the adapter, so both
							// share one current index and playback state. A different playlist in
							// the service is left alone.
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					// A specific autoplay track wins over the generic pending flag; both are
					// consumed here, so each autoplay request runs once.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else {
						if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Makes trackIndex the current index even when nothing can be played, then plays only if the
	 * adapter returns an item and a service exists. trackTitleView is nulled so refreshPlaybackUi
	 * looks the view up again and writes the service's now-playing text into it. Without a bound
	 * service the play Intent is also used to bind.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				trackTitleView = null;

				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * True only when the service holds the same playlist as this activity. Receivers, button
	 * updates and prev/next use it so that another list playing in the service doesn't drive this
	 * screen.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Creates the adapter on first use and swaps the playlist into it afterwards, then scrolls to
	 * the row saved by savePlaybackState, row 0 by default.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86840));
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
		if ((playlist != null) && (audioService != null)) {
			// Autoplay starts only when the service is stopped, or paused on a different list, so
			// it never interrupts playback in progress. Example: the service plays another
			// station, so nothing starts, yet autoPlayTrack is still reset to -1.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no track and no pending flag the method returns here, leaving
				// autoPlayPending as it was.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Stores the first fully visible row, with -1, meaning no row is fully visible, saved as 0.
	 * With a playlist it also stores the playback state name and current index. commit writes
	 * synchronously, so the values are on disk before the activity goes on.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Passes the loaded playlist to the service, keeping the current track where possible
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// With no service playlist the loaded list is handed over unchanged. When the service's
		// list still differs from the loaded one but is the same playlist, the loaded list's
		// current index is moved to the service's current track.
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						// A different playlist in the service is left untouched, and the service
						// is not given the loaded list.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service list's current index is used unless it is -1 or points to a
					// different item than the service is playing. In that case the item is found
					// in the loaded list by identity, then by uri. Example: the service plays uri
					// u at old index 3 and the loaded list has u at 5, so the loaded index becomes
					// 5.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = loadedPlaylist.indexOf(current);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded list takes the service's playback state so its rows show play or
				// pause correctly.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Ends the visible period by undoing onStart: an optional playlist save, cancelling the cache
	 * sync task, unbinding both services and unregistering all receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// A save is started only for expandable lists and only when the manager is not already
		// saving or expanding.
		boolean saveAfterStopping = playlistExpandable && !Radio86840_PlaylistManager.isSavingOrExpanding(this);
		if (saveAfterStopping) savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unregister receivers
		if (serviceBound || serviceBinding) {
			// A pending binding is unbound as well, since bindService registered the connection
			// whether or not it has connected yet.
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
		// Remove references to views
		trackTitleView = null;
		// Nulled so the stop branch of AudioServiceReceiver, and setTrackTitle, look the views up
		// again. The progress updater chained on the time view is removed so it stops
		// rescheduling.
		seekBar = null;
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);

		stopRefreshAnimation();
		// onServiceConnected starts the blink again while paused.
		if (blinker != null) {
			blinker.stop();
		}
		// The blinker may have left the time text invisible, so it is made visible before it is
		// shown again.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts this list in the manager's static slot and starts a SAVE to the shared json file; the
	 * PLAYLIST_SAVED reply is ignored by the receiver.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev396765.app378077.Radio86840.PlaylistManager.action.SAVE", null, this, Radio86840_PlaylistManager.class);
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio86840_playlist.json");
		Radio86840_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so refreshPlaylistView can restore the scroll position later.
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Back from the stopped state, an expandable list is refreshed according to the manager's
	 * status: EXPANDED triggers another expansion, SAVED reloads the file when it is younger than
	 * a day, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio86840_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(MS_PER_DAY);
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Keeps the track-info dialog contents, any pending fetch item, the spinner and refresh flags,
	 * and the status text. They are read back in onCreate, not in onRestoreInstanceState. The
	 * scroll offset is captured only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View svTrackInfo = trackInfoView.findViewById(R.id.scrollview);
			if (svTrackInfo != null) {
				trackInfoScrollY = svTrackInfo.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's list, so another
	 * list playing doesn't overwrite this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Update ui based on state
			String action = intent.getAction();

			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
					intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
					// valueOf needs the exact enum name from the STATE extra; a missing or unknown
					// name throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
					case Preparing:
						// Reset ui
						if (audioService != null) {
							// Preparing clears the previous track's progress: new now-playing
							// text, pause button shown, blink stopped, seek bar and time at zero.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						// Set play/pause images
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused shows the play button and starts blinking the time text until
						// playback resumes or stops.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// Reset controls
						if (seekBar == null) {
							// onStop nulls seekBar, so it is looked up again before being reset.
							seekBar = (SeekBar) Radio86840.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Reset status message from position display
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							// The status line is blanked after a stop unless it already shows
							// no_track.
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Update player status
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// Rows are redrawn after every state change so the list's per-track indicators
					// follow the service.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar is optional; the time text is updated from the same position
					// either way.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While stopped, real text is replaced by ""
					// unless the status already reads no_track, matching the stop branch. Example:
					// status "Song" and state Stopped give "".
					if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
						nowPlaying = getString(R.string.no_track);
					} else if ((audioService != null)
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
					// The error message replaces the status line; a missing message leaves the
					// status as it was.
					String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	private SeekBar seekBar;

	/**
	 * Does nothing unless the service plays this list. The title is set only when its view has not
	 * been looked up yet, a position of -1 shows "0:00", and while playing progressUpdater is
	 * scheduled 1000 ms ahead. The old callback is removed first so only one update chain runs.
	 */
	private void refreshPlaybackUi() {
		if ((audioService != null) && isPlayingPlaylist()) {
			// Status line
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String message;
				if (position != -1) {
					message = TimeFormatter.format(position);
				} else {
					message = "0:00";
				}
				setTimeText(message);
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean cacheBound;
	/**
	 * On connection the cache service is pointed at its data files, then CacheSyncTask is started
	 * to reconcile each track's cache record with the files actually on storage.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// Get service
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The current file is set before requestLoad, and the sync task starts only after both
			// calls.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestLoad("Radio86840_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.host = Radio86840.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache service reference itself is kept; only the binding flag and metadataLoader
			// are cleared.
			metadataLoader = null;
		}
	};

	/**
	 * Flipped on each blink tick, so the time text alternates between visible and invisible.
	 */
	private boolean timeVisible = false;

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Nothing happens while the time view has not been looked up.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
		// Reads the position once per run and reschedules itself 1000 ms later only while the
		// service is playing, so a pause or stop ends the chain. It posts on the seek bar when one
		// exists and on the time view otherwise; a position of -1 shows "0:00".
		if (audioService != null) {
			if (seekBar != null) {
				int position = audioService.getPosition();
				String message;
				if (position != -1) {
					seekBar.setProgress(position);
					message = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(position);
					message = "0:00";
				}
				setTimeText(message);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int position = audioService.getPosition();
				String message;
				if (position != -1) {
					message = TimeFormatter.format(position);
				} else {
					message = "0:00";
				}
				setTimeText(message);
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	}};

	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The play button is hidden and the pause button shown only when isPlaying is true and the
	 * service is playing this list. Example: the service plays another playlist, so play stays
	 * visible even though audio is running. Both buttons are looked up lazily and skipped if
	 * absent.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playVisible = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playVisible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Fields shown by the track-info dialog. The metadata callbacks fill them, onPrepareDialog
	 * reads them, and they survive recreation through instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Ids for the managed dialogs: the info sheet, and the progress dialog that starts a metadata
	 * fetch when prepared.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Track whose info is being fetched; null when no fetch is pending. onCreate restores it from
	 * instance state, so onPrepareDialog can start the fetch again if the progress dialog is shown
	 * anew.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
	 * it, and each completion path clears it.
	 */
	TrackInfoTask2 trackInfoLoader;
	/**
	 * -1 until onCreate resolves the app name resource, which the share messages fall back to.
	 */
	int appNameResId = -1;

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * After the superclass's delayed-load work, the banner is loaded into the content ad layout,
	 * as onCreate also does.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Cancels any running track-info task and drops the pending item and service reference before
	 * the superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * False without a cache service or with a null or empty path; otherwise checks that the file
	 * at the cache service's path for that name exists.
	 */
	private boolean isCachedFileValid(String path) {
		return (cacheService != null) && (path != null) && (path.length() > 0)
				&& new File(cacheService.getCachedPath(path)).exists();
	}

	/**
	 * Checks in order: external storage mounted, valid index, item present, not a live stream, and
	 * a phone present for the ringtone type. It then starts SetRingtoneService with the item, the
	 * playlist folder and the type. An invalid index leaves selected null and shows the
	 * could-not-get-item toast.
	 */
	@SuppressLint("NewApi")
	private void setAsRingtoneOfType(int trackIndex, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem selected = null;
			if (playlist.isValidIndex(trackIndex)) {
				selected = playlist.getItem(trackIndex);
				if (selected != null) {
					if (selected.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", selected);
						setIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setIntent);
					}
				}
			}
			if (selected == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
	 * phone, so a device without telephony answers false.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Accepts only the three RingtoneManager types used in this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		final int labelId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(labelId);
	}

	/**
	 * Looks the time view up lazily and does nothing if the layout lacks it.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored even when no title view exists, so instance state and the stop checks
	 * still see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio86840_activity_title);
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, the maximum age of a saved playlist passed to
	 * the manager.
	 */
	private static final long MS_PER_DAY = 86400000L;
	/**
	 * Builds the screen, restores saved dialog and flag state, reads any autoplay request, and
	 * then either builds the playlist from resources or asks the manager for it. Service binding
	 * and receivers wait for onStart.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Obtained first because onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio86840_activity_title);
		// The stub becomes the radio controls bar. NO_ID leaves the inflated root with the id from
		// its own layout, and the stub is hidden if inflation returns null.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			vs.setInflatedId(View.NO_ID);
			if (vs.inflate() == null) {
				vs.setVisibility(View.GONE);
			}
		}
		// The play, pause and stop buttons all route to onClick, which tells them apart by view
		// id.
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) this.findViewById(R.id.stop);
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
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				// A pending fetch counts as restoring track info even if the info dialog was not
				// showing, which affects the playlist's maximum age below.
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
			if (statusText != null) setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent i = getIntent();
		if (i != null) {
			// -1 when the extra is absent, leaving autoplay off.
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is not already loading or expanding, an expandable list turns on the
		// refresh action and is loaded from the saved file.
		if (!Radio86840_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio86840_track_types, R.array.Radio86840_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Only retrieve from server once every 24 hours
				long maxAge = ((!showingTrackInfo && !restoringTrackInfo) ? MS_PER_DAY : 0);
				// Example: a fresh launch passes MS_PER_DAY, while recreation with the info dialog
				// open or a fetch pending passes 0.
				loadPlaylistWithMaxAge(maxAge);
			} else {
				// A list that is not expandable is built synchronously from the four resource
				// arrays and shown at once, with no manager round trip.
				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				b.path = "Radio86840/radio_playlist_378077_396765_86840";
				b = b.fromResources(this,
						R.array.Radio86840_track_files,
						R.array.Radio86840_track_titles,
						R.array.Radio86840_track_descriptions,
						R.array.Radio86840_track_types);
				b.source = Playlist.PlaylistSource.AUTOMATIC;
				b.shuffleMode = getPlaylistShuffle();
				b.repeatMode = Playlist.RepeatMode.OFF;
				b.id = getClass().getName();
				playlist = b.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is busy, so the playlist arrives later through PlaylistManagerReceiver.
			// The flags are recomputed only on a fresh launch because saved state already holds
			// them, and the spinner resumes if an expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio86840_track_types, R.array.Radio86840_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio86840_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		// Reads the current rotation from the default display.
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take its text colour from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	private int rotation = -1;

	private int toolbarColor;

	/**
	 * A background of -1 means no colour was found, so the controls bar keeps its colour; the text
	 * colour is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsBar != null) controlsBar.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * Default tint used until applyToolbarTheme resolves a colour from the theme or the toolbar
	 * swatch.
	 */
	private int themeColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * With -1 the colour comes from the toolbar theme's primary colour when the attribute
	 * resolves; otherwise the given colour is used. The result tints the play, pause and stop
	 * icons and colours the title and time text, and the theme's accent is derived from it.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == -1) {
			final int themeAttrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeAttrId != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeAttrId));
				themeColor = textColor;
			}
		} else {
			themeColor = textColor;
		}
		secondaryColor = themeColor;
		final int themeAttrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeAttrId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeAttrId), themeColor);
		}

		ImageView playButton = (ImageView) this.findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
		if (stopButton != null) stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView statusView = (TextView) this.findViewById(R.id.track_title);
		if (statusView != null) statusView.setTextColor(themeColor);
		TextView timeView = (TextView) this.findViewById(R.id.time_current);
		if (timeView != null) timeView.setTextColor(themeColor);
	}

	private ImageButton stopButton;
	private TextView trackTitleView;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the long-press menu. Branches that don't act on the track still fall through to
	 * return true, while unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids are track indexes and group ids select the action, as set up in
		// onCreateTrackMenu. -1 means no track.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			Intent intent;
			switch (item.getGroupId()) {
			// Only stores the item and shows the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(trackIndex);
					if ((selected != null)) {
						selected.type.isLiveStream();
						pendingItem = selected;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case MENU_PLAY:
			case MENU_RESUME:
				playTrack(trackIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio86840");
				break;
			case MENU_PAUSE:
				// Pause acts only when the row is the service's current track in this list; any
				// other row does nothing but still counts as handled.
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case MENU_STOP:
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			// Releases the player only when the row is the current track of this list; stored
			// progress for the track's uri is reset to 0 whenever the cache service is bound. The
			// rows are redrawn only if one of these happened.
			case MENU_RESET:
				if (audioService != null) {
					boolean changed = false;
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.releasePlayer();
							changed = true;
						}
						if (cacheService != null) {
							String uri = playlist.getUri(trackIndex);
							changed = true;
							cacheService.setProgress(uri, 0);
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Queues a download that starts playback when finished. The play Intent, with track,
			// playlist id and manager prefix, is wrapped in a PendingIntent with a fresh
			// IdGenerator request code, so separate downloads don't reuse one PendingIntent. A
			// second PendingIntent lets the service reload the saved playlist json. A bound cache
			// service gets the PendingIntent directly; otherwise AudioCacheService is started with
			// it in extras.
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(trackIndex);
					if ((selected != null) && selected.isDownloadable()) {
						if (!selected.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							Playlist nowPlaying = playlist;
							String track = selected.title;

							Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
							if (nowPlaying != null) {
								playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", nowPlaying.id);
							}
							playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio86840_PlaylistManager.getActionPrefix());
							if ((track != null) && !track.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", track);
							}
							// Pending intent to restore the current playlist
							Intent load = Radio86840_PlaylistManager.createLoadIntent(this, "Radio86840_playlist.json");
							PendingIntent pendingLoad = PendingIntent.getService(this, IdGenerator.next(), load, 0);
							playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
							// Pending intent to play the track once it is downloaded
							PendingIntent awaiting = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (awaiting != null) {
								if (cacheService != null) {
									cacheService.download(selected.uri, false, true, awaiting);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selected.uri);
									cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", awaiting);
									startService(cacheIntent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Radio", "Play", "Radio86840");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				break;
			// A bound cache service queues the download itself; otherwise a DOWNLOAD Intent with
			// autoplay false is sent. Non-downloadable and live items fall through without acting.
			case MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(trackIndex);
					if ((selected != null) && selected.isDownloadable()) {
						if (!selected.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.queueDownload(selected.uri);
								return true;
							}
							intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selected.uri);
							intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case MENU_CANCEL_DOWNLOAD:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem selected = playlist.getItem(trackIndex);
					if (selected != null) {
						cacheService.cancelDownload(selected.uri);
						return true;
					}
				}
				break;
			// Deletes through the bound service when available, otherwise through a DELETE Intent.
			case MENU_DELETE_CACHED:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(trackIndex);
					if (selected != null) {
						if (cacheService != null) {
							cacheService.deleteCached(selected.uri);
							return true;
						}
						intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selected.uri);
						startService(intent);
						return true;
					}
				}
				break;
			// With write-settings access the storage permission flow starts directly; without it,
			// the system settings screen comes first and onActivityResult resumes the save.
			case MENU_SET_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						saveAudioAs(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
					} else {
						// Android 6.0 or above requires WRITE_SETTINGS permission for ringtones
						requestWriteSettingsThenSave(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
					}
					return true;
				}
				break;
			case MENU_SET_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveAudioAs(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, trackIndex);
					} else {
						// Android 6.0 or above requires WRITE_SETTINGS permission for notifications
						requestWriteSettingsThenSave(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, trackIndex);
					}
					return true;
				}
				break;
			case MENU_SET_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveAudioAs(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, trackIndex);
					} else {
						// Android 6.0 or above requires WRITE_SETTINGS permission for alarms
						requestWriteSettingsThenSave(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, trackIndex);
					}
					return true;
				}
				break;
			case MENU_SHARE:
				if (shareEnabled) {
					// Shares buildTrackLabel's text, or the app name when that is empty; a missing
					// item or playlist shows an error toast and nothing is sent.
					intent = null;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(trackIndex);
						if (selected != null) {
							String message = buildTrackLabel(selected);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	// Need WRITE_SETTINGS permission to write ringtones and notifications on Android 6.0.
	// Settings.System.canWrite requires API level 23
	private boolean canWriteSettings() {
		// Below API 23 there is no separate write-settings permission, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	// Android 6.0 or above requires WRITE_SETTINGS permission for ringtones, etc.
	@SuppressLint("InlinedApi")
	private void requestWriteSettingsThenSave(final int requestCode, final int trackIndex) {
		// Stores the pending save first so onActivityResult can finish it with request code 50
		// after the user returns from the system screen. Cancel or back clears it.
		pendingRequestCode = requestCode;
		pendingSaveTrack = trackIndex;
		showOptionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						switch (i) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
							startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingSaveTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel
						pendingRequestCode = -1;
						pendingSaveTrack = -1;
					}
				}
				);
	}

	/**
	 * One click listener serves both buttons, so callers switch on the button id. Back or touching
	 * outside goes to the separate cancel listener.
	 */
	private void showOptionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(R.string.ok_button, clickListener)
		.setNegativeButton(R.string.cancel_button, clickListener)
		.setOnCancelListener(cancelListener)
		.create();
		dialog.show();
	}

	/**
	 * Receives the ringtone service's success and error broadcasts; neither branch changes any
	 * state.
	 */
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
	 * One Toast is reused: each call sets its text and shows it again rather than creating a new
	 * Toast. Null or empty messages are ignored.
	 */
	private Toast toast = null;
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Sets the mode on both this list and the service's list, which may be the same object. It
	 * saves the mode name under PLAYLIST_MODE for getPlaylistShuffle, and shows a toast only for a
	 * non-empty message; the options menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences settings = getPlaylistPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The service is told through setRepeatMode and the local list gets the field; the name is
	 * saved under REPEAT_MODE. Loaded and expanded playlists are still reset to OFF by
	 * PlaylistManagerReceiver.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getPlaylistPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app378077.Radio86840.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// resetState is computed before playlist is replaced. That way isSamePlaylist compares the
				// service's list with the one this activity showed until now; moved below the
				// assignment, it would compare against the freshly loaded list. It is true when
				// the service has no list or was playing the old copy, and only then is the loaded
				// list forced onto the service.
				boolean resetState = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				// Every loaded list starts with repeat OFF and the shuffle mode from
				// getPlaylistShuffle, whatever the saved file held.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistShuffle();
				Playlist loadedPlaylist = Radio86840_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The loaded list is saved right away, and the service gets it only when
					// resetState allows, after syncServicePlaylist has aligned its current index.
					savePlaylist();
					if (resetState) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) blinker.start();
					}
				}
			} else if ("com.mivorio.dev396765.app378077.Radio86840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the list is expanded from its sources instead.
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app378077.Radio86840.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same resetState rule as in the loaded case; here the list is not saved, because
				// expandPlaylist asked the manager to save after expanding.
				boolean resetState = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistShuffle();
				Playlist loadedPlaylist = Radio86840_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (resetState) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not a playlist came back.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev396765.app378077.Radio86840.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev396765.app378077.Radio86840.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus; only an expansion error changes
				// anything, by stopping the spinner.
				String error = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The stored preference wins. Without one, this list's mode is used, then the service's, then
	 * SEQUENTIAL. Example: no preference, no playlist and no service give SEQUENTIAL. A stored
	 * name that is not an enum constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistShuffle() {
		String stored = getPlaylistPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffle = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (shuffle == null) {
			// This playlist's mode
			if (playlist != null) return playlist.shuffleMode;
			// Service's mode
			if (audioService != null) return audioService.getShuffleMode();
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * Shuffle and repeat live in one named private file, unlike getPreferences, whose file is tied
	 * to this activity class and holds the scroll and track state.
	 */
	private SharedPreferences getPlaylistPreferences() {
		return this.getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Runs once per cache connection on a background thread, reading the host's playlist and
	 * services directly; host must be set before execute. It returns whether any cache record
	 * changed, and onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<String, String, Boolean> {

		Radio86840 host;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean changed = false;
			Playlist list = host.playlist;
			AudioService currentService = host.audioService;
			if ((list != null) && (host.cacheService != null)) {
				String storageState = Environment.getExternalStorageState();
				// Cached files count as readable on storage mounted read-write or read-only.
				boolean isReadable = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (currentService != null) {
					boolean isPlaying = list.isSamePlaylist(currentService.getPlaylist());
					// When the service plays another list, items are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem item = isPlaying ? currentService.getCurrentItem() : AudioItem.empty();
					int count = list.size();
					// Cancellation is checked before each item, so onStop's cancel ends the loop
					// early.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem t = list.getItem(i);
						if (t != null) {
							String uri = t.uri;
							boolean isCurrent = t.isSameAs(item);
							// Cache has record?
							if (host.cacheService.hasItem(uri)) {
								// A cached mark survives only when the file still exists on
								// readable storage.
								CacheItem cacheItem = host.cacheService.getCacheItem(uri);
								// Update cached flag
								if (cacheItem.cached) {
									// A cached mark survives only on readable storage with the file
									// present, otherwise it is unmarked. DOWNLOADED items
									// become cached under the same test, or drop back to NONE.
									boolean validated = isReadable && host.isCachedFileValid(cacheItem.fileName);
									if (!validated) {
										host.cacheService.setItemCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean validated = isReadable && host.isCachedFileValid(cacheItem.fileName);
									if (validated) {
										host.cacheService.setItemCached(uri, true);
									} else {
										host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cache = cacheItem.state;
								if (downloadAllowed && (cache == CacheItem.CacheState.QUEUED)) {
									// If applicable, start download
									if (t.isDownloadable() && !t.type.isLiveStream()) {
										// Queued records are started only when the network state
										// allows downloads, and only for downloadable tracks that
										// are not live streams.
										host.cacheService.queueDownload(t.uri);
									}
								} else if (((cache == CacheItem.CacheState.PLAYING)
										|| (cache == CacheItem.CacheState.STREAMING))
											&& (!isPlaying || !isCurrent)) {
										// Status is stopped
										host.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										// Example: a record left at PLAYING for a track that is no
										// longer current becomes STOPPED.
										changed = true;
								}
							}
							// The current track's status is set from the service even if it had no
							// cache record: STREAMING or PLAYING while playing, PAUSED while
							// paused, and unchanged when stopped.
							if (isPlaying && isCurrent) {
								// Update status
								if (currentService.isPlaying()) {
									if (currentService.isStreaming()) {
										host.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										host.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (currentService.isPaused()) {
									host.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Update each item's cached state
					int count = list.size();
					// Without a playback service only the cached flags are reconciled; playback
					// statuses stay as they are.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem t = list.getItem(i);
						if (t != null) {
							String uri = t.uri;
							// cache has record?
							if (host.cacheService.hasItem(uri)) {
								CacheItem cacheItem = host.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean validated = isReadable && host.isCachedFileValid(cacheItem.fileName);
									// A valid cached file needs no change and is skipped without
									// marking the result as changed.
									if (validated) continue;
									host.cacheService.setItemCached(uri, false);
								} else {
									// Records that are neither cached nor DOWNLOADED are left
									// alone.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
									boolean validated = isReadable && host.isCachedFileValid(cacheItem.fileName);
									if (validated) {
										host.cacheService.setItemCached(uri, true);
									} else {
										host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Nothing is redrawn after a cancel, with no changes, or once the host's list view is
			// gone.
			if (!isCancelled() && changed && (host.recyclerView != null)) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// The info view is kept in trackInfoView so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll offset. OK and cancel both clear
		// showingTrackInfo.
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			Dialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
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
			return dlg;
		case DIALOG_GET_TRACK_INFO: {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the running fetch, forgets the item and
					// removes the dialog so the next showDialog creates it again. Nothing happens
					// if no loader is running.
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			return pd;
			}
		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section's heading, divider and text are shown together only when its field has
			// text; otherwise all three are hidden.
			if (showingTrackInfo && (trackInfoView != null)) {
				// Title (separate view)
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View subhead = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (subhead != null) subhead.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (subhead != null) subhead.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}
				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				subhead = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (subhead != null) subhead.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (subhead != null) subhead.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
				}
				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				subhead = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (subhead != null) subhead.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (subhead != null) subhead.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
				}
				// Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				subhead = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (subhead != null) subhead.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (subhead != null) subhead.setVisibility(View.GONE);
					if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
				}

				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				subhead = trackInfoView.findViewById(R.id.description_line);
				TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (subhead != null) subhead.setVisibility(View.VISIBLE);
					if (descView != null) {
						descView.setText(trackInfoDescription);
						descView.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the saved scroll offset is applied after the view has been
							// laid out.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (subhead != null) subhead.setVisibility(View.GONE);
					if (descView != null) descView.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GET_TRACK_INFO: {
			// Starts the fetch that matches the item. A local asset is read through its file
			// descriptor, a remote file through RemoteInfoTask, and a live stream through
			// StreamInfoTask unless its url last failed. Each path ends in the info dialog or a
			// toast.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (!item.type.isLiveStream()) {
					pendingItem = item;
					MetadataCallback listener = new MetadataCallback() {
						@Override
						public void onMetadata(TrackMetadata metadata) {
							// Replaces the progress dialog with the info dialog. Missing metadata
							// gives empty artist, album and year, which onPrepareDialog hides; the
							// title and description come from the playlist item.
							trackInfoLoader = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
							trackInfoTitle = item.title;
							trackInfoArtist = metadata != null ? metadata.artist : "";
							trackInfoAlbum = metadata != null ? metadata.album : "";
							trackInfoYear = metadata != null ? metadata.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
						}
					};
					if (item.isAsset()) {
						MetadataLoadTask task = new MetadataLoadTask(listener);
						trackInfoLoader = task;
						try {
							String fileName = item.uri;
							// Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; with an
							// empty or missing folder the uri is opened as is.
							if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
								fileName = playlist.folder +"/"+fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(afd);
						} catch (IOException e1) {
							// A missing asset clears the fetch state and reports the error on the
							// main thread.
							e1.printStackTrace();
							trackInfoLoader = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										String message = getString(R.string.error_loading_track_metadata, item.title);
										Toast.makeText(Radio86840.this, message, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoLoader = task;
						task.execute(item.uri);
					}
				} else {
					String url = item.uri;
					if (isNewBadHtml(url)) {
						pendingItem = item;
						StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
							@Override
							public void onLoaded(TrackMetadata2 info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// Only HTTP and bad-HTML errors record the url, so the next
								// request for it skips the fetch.
								if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
									lastBadHtml = url;
								}
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoLoader = task;
						task.execute(url);
					} else {
						// A url that failed last time skips the network and shows the dialog with
						// the shared empty stream info.
						showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
					}
				}
			} else {
				// With no pending item an error toast is posted and an error analytics event is
				// logged.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Radio86840.this, getString(R.string.track_info_error), Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * False for null or for the url of the last failed stream fetch. Example: lastBadHtml "u"
	 * gives false for "u" and true for "v".
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	boolean showingTrackInfo;
	/**
	 * Can be called from a task callback, so all dialog work is posted to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackInfo) {
		trackInfoLoader = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
				removeDialog(DIALOG_GET_TRACK_INFO);
				// The empty stream info is recognised by reference, so only the shared instance
				// from getEmptyStreamInfo takes the plain-title branch.
				if ((trackInfo != null) && (trackInfo != TrackMetadata2.getEmptyStreamInfo())) {
					String nl = System.getProperty("line.separator");
					if (trackInfo.getSongTitle().length() > 0) {
						// A known song title is appended below the station title after a blank
						// line.
						trackInfoTitle = item.title + nl + nl + trackInfo.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = getString(R.string.metadata_status_online);
					// Status 0 reads as offline and any other value as online; listener counts,
					// peak, maximum and bitrate follow, one per line.
					if (trackInfo.status == 0) {
						trackInfoShoutcast = getString(R.string.metadata_status_offline);
					}
					trackInfoShoutcast += nl + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
					trackInfoShoutcast += nl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
					trackInfoShoutcast += nl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
					trackInfoShoutcast += nl + getString(R.string.metadata_bitrate, trackInfo.bitrate);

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
				// The analytics label depends on whether the item's url is the one that last
				// failed.
				Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
			}});
		}
	}

}
