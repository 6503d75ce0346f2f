/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService. The
 * playlist is either built directly from resource arrays or obtained from
 * Radio193866_PlaylistManager through load, expand and save intents, with the results coming back
 * as local broadcasts. onStart binds the audio and cache services and registers three local
 * receivers, and onStop undoes all of that, so every path that touches audioService or
 * audioCacheService must allow for null before a connection arrives. Broadcasts from the audio
 * service update the title, the time display, the seek bar and the play/pause buttons, but only
 * while the service is playing this activity's playlist. Context-menu groups set system sounds
 * behind permission steps, share text, open track-info dialogs fed by async metadata tasks, and
 * manage cache downloads.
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

public class Radio193866 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
	/**
	 * A single static checker shared by all instances; isParentReachable queries it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static boolean defaultEnabled = true;

	/**
	 * Keys in the PREFS_NAME preferences that store enum name() strings. getPlaylistMode reads the
	 * value back with valueOf, so renaming a ShuffleMode constant would make a previously stored
	 * value throw IllegalArgumentException.
	 */
	private static final String REPEAT_MODE_TAG = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_TAG = "PLAYLIST_MODE";

	/**
	 * Ids for the managed-dialog API. GET_TRACK_INFO_DIALOG_ID is the indeterminate progress
	 * dialog shown while metadata loads, and TRACK_INFO_DIALOG_ID is the result dialog that
	 * onPrepareDialog fills from the trackInfo* fields.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GET_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Passed to audioCacheService.requestLoad once the cache service connects.
	 */
	private static final String CACHE_FILENAME = "Radio193866_cache.dat";
	/**
	 * The file name the playlist manager uses for load, save and expand requests, and for the
	 * reload PendingIntent built in the download-and-play branch.
	 */
	private static final String PLAYLIST_FILENAME = "Radio193866_playlist.json";
	/**
	 * Set as the builder path for every playlist this activity builds, whether from resources or
	 * as the seed for an expansion.
	 */
	private static final String PLAYLIST_KEY = "Radio193866/radio_playlist_378077_396765_193866";

	/**
	 * Passed to audioCacheService.setCurrentFile before the cache load is requested.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Produces "radio_event" by lowercasing the type name.
	 */
	private static final String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio193866_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Obtained in onCreate, before onStart registers receivers with it, so its assignment must
	 * stay ahead of the first onStart.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The three receiver fields are non-null only between onStart and onStop. Their null checks
	 * are what stop a second registration when onStart runs again.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created on each cache-service connection and cancelled in onStop. Its onPostExecute redraws
	 * the list only when the pass changed something.
	 */
	private PlaylistCacheTask playlistCacheTask;

	/**
	 * When true, refreshList and onServiceConnected start track 0. onCreate sets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the resource track list can be expanded. It decides whether onCreate goes through
	 * the playlist manager or builds the list directly, whether onStop saves the playlist, and
	 * whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the list is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Means a refresh animation was requested before the menu item existed. onCreateOptionsMenu
	 * replays it, and it is saved under "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;
	/**
	 * Null whenever the menu has no refresh item. updateRefreshProgress then only records the
	 * request in refreshInProgress.
	 */
	private MenuItem refreshItem;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainedInstance;

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed and a sound request is still
	 * pending, the flow moves on to the storage permission check. If writing is still refused, the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if( canWriteSettings()) {
				// Both fields must hold a request, because either one is reset to -1 by every
				// cancel path.
				if( permissionRequestCode != -1 && pendingPermissionTrack != -1) {
					checkWriteStoragePermission(permissionRequestCode, pendingPermissionTrack);
				}
			} else {
				permissionRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The track index from the launching intent's "AutoPlayTrack" extra, where -1 means none.
	 * refreshList or onServiceConnected consumes it once and resets it to -1, so the track is
	 * started at most once per launch.
	 */
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Can be swapped for the service's own instance in onServiceConnected when both describe the
	 * same playlist, and is replaced outright when the manager broadcasts a loaded or expanded
	 * list.
	 */
	private Playlist playlist;

	/**
	 * Set true by onStart as soon as the bind is requested, not when it connects. This prevents a
	 * double bind and lets onStop unbind a connection that is still pending.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * serviceBound is set only in onServiceConnected, while bindPending marks a bind that has been
	 * requested. onStop unbinds if either is set, and both are reset there.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioService audioService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoTask cacheTask;
	/**
	 * The running metadata lookup, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it. It is cleared whenever a result or an error is handled.
	 */
	TrackInfoTask2 trackInfoTask;
	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one on
	 * screen instead of queueing behind it.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Starting colours that applyToolbarTheme overwrites. They stay in use only when the theme has
	 * no toolbar_theme attribute and no swatch colour arrives.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int themeColorValue = 0xDFFFFFFF;
	int appNameResId = -1;
	/**
	 * Feature switches for the per-track context menu and the share action. onCreateTrackMenu adds
	 * each item only when its switch is on, and onContextItemSelected checks the same switch again
	 * before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareTrackEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Looked up only in the Stopped branch of the audio receiver, and cleared in onStop.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * The last title passed to setTrackTitle. It is kept even when the view is missing and is
	 * saved under "StatusText", so a recreated activity shows the same title.
	 */
	private String statusText;
	private boolean statusVisible = false;
	/**
	 * Each run flips the time view between visible and invisible, so repeated runs make it blink.
	 * It starts when playback is paused, and every stop site also forces the view back to VISIBLE
	 * so it never stays hidden.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if ( currentTimeView != null) {
				currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * Shows the service position on the seek bar and the time view. It reposts itself every 1000
	 * ms only while the service reports playing, so the chain ends on its own after a pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null) {
				if ( seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the display falls back to
					// "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Contents of the track-info dialog, held in fields rather than locals. onSaveInstanceState
	 * can then persist them and onPrepareDialog can render them again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved under "GettingTrackInfo", so a recreated
	 * activity restarts the lookup when the progress dialog is prepared again.
	 */
	AudioItem pendingItem;
	/**
	 * The last URL that a stream-info lookup reported as failing. It is saved and restored under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState, both of
	 * which check it for null.
	 */
	private View trackInfoView;
	/**
	 * True from the moment a result is shown until the dialog is confirmed or cancelled. It is
	 * saved, and it makes onCreate load the playlist with a zero age.
	 */
	boolean showingTrackInfo;

	/**
	 * Returns true for a non-null URL that differs from the last failing one. For example, after
	 * onError records "u", isNewBadHtml("u") is false, so the lookup is skipped and empty stream
	 * info is shown instead.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Called by the stream-info listener. It clears the pending lookup first, so a late cancel of
	 * the progress dialog finds nothing to cancel, and then does all dialog work in a Runnable
	 * posted to the handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		pendingItem = null;
		// handler is final and initialised with the object, so this check always passes.
		if ( handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG_ID);
					String rn = System.getProperty("line.separator");

					// Compares by identity with the shared empty instance, the same object passed
					// in when a URL is known to fail, and in that case shows only the item title.
					if (metadata == null || metadata == TrackMetadata2.getEmptyStreamInfo()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// A non-empty song title goes under the item title after two line
						// separators. For example, item "Jazz" and song "Tune" give "Jazz", a
						// blank line, then "Tune".
						trackInfoTitle = metadata.getSongTitle().length() > 0?
								item.title + rn + rn + metadata.getSongTitle()
								: item.title;
						// A non-zero status selects the online text. Listener counts, peak,
						// maximum and bitrate follow, one per line.
						String shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline)
								+ rn
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ rn
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ rn
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ rn
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast = shoutcast;
					}
					// Stream info carries no artist, album or year, so these sections are emptied
					// and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( TRACK_INFO_DIALOG_ID );

					// The event label depends on whether item.uri differs from the last failing
					// URL.
					Analytics.trackEvent( "Radio", "Show Track Info", isNewBadHtml(item.uri)? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Writes the mode to both the activity's playlist and the service's playlist, because they can
	 * be separate objects. It then persists the name so getPlaylistMode returns it later. A null
	 * or empty msg gives no toast, which is what the menu paths pass.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if( playlist != null) {
			playlist.shuffleMode = mode;
		}
		// Null when the service is unbound or has no playlist, in which case only the local list
		// and the preferences change.
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if( svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
		}

		// commit() writes synchronously on the calling thread.
		SharedPreferences prefs = getPrefs();
		if( prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null) {
				editor.putString(PLAYLIST_MODE_TAG, mode.name());
				editor.commit();
			}
		}

		if( msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Sends the mode through the service's setter rather than a field, and also sets it on the
	 * local playlist. Lists loaded through PlaylistManagerReceiver and lists built in onCreate or
	 * expandPlaylist reset repeat to OFF, whatever value is stored here.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if( audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if( playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if( prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null) {
				editor.putString(REPEAT_MODE_TAG, mode.name());
				editor.commit();
			}
		}
		if( msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The default display's rotation at onCreate time; it stays -1 if no display is returned.
	 */
	private int rotation = -1;

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if( message != null && message.length() > 0) {
			if( toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if( toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same click listener receives both the positive and the negative button, so it must
	 * switch on the which argument. The cancel listener covers dismissal by back press or an
	 * outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button appears only when playback is running and the service holds this activity's
	 * playlist; otherwise play is shown. One of the two is always GONE.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if( playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if( playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if( pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if( pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false when the cache service is not bound or the path is empty. Otherwise it checks
	 * that the file at the service's cached path for that name exists. PlaylistCacheTask calls it
	 * from its background thread.
	 */
	private boolean isCachedFile(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * An argument of -1 derives the colour from the primary colour of the theme's toolbar_theme
	 * style. Any other value is used directly. The accent colour then becomes tintColor, with
	 * themeColorValue as the fallback. Play, pause and stop icons are tinted with SRC_IN, and the
	 * title and time text take the same colour.
	 */
	private void applyToolbarTheme(int themeColor) {
		int toolbar_theme;
		// If the attribute cannot be resolved, themeColorValue keeps its previous value, which
		// starts at 0xDFFFFFFF.
		if (themeColor == -1) {
			toolbar_theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if( toolbar_theme != 0) {
				int color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbar_theme));
				this.themeColorValue = color;
			}
		} else {
			this.themeColorValue = themeColor;
		}
		this.tintColor = this.themeColorValue;
		toolbar_theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbar_theme), this.themeColorValue);
		}

		ImageView img = (ImageView)findViewById(R.id.play);
		if ( img != null) {
			img.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView)findViewById(R.id.pause);
		if ( img != null) {
			img.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
		}
		TextView statusView = (TextView)findViewById(R.id.track_title);
		if ( statusView != null) {
			statusView.setTextColor(themeColorValue);
		}
		statusView = (TextView)findViewById(R.id.time_current);
		if ( statusView != null) {
			statusView.setTextColor(themeColorValue);
		}

		img = (ImageView)findViewById(R.id.stop);
		if ( img != null) {
			img.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Holds the sound type as 1 (ringtone), 2 (notification) or 3 (alarm). The same number is the
	 * runtime permission request code, and onRequestPermissionsResult maps it back.
	 */
	private int permissionRequestCode = -1;
	/**
	 * The track index waiting for permission. It is not saved in instance state, so it only
	 * survives while this instance lives, and every cancel or finish path resets both fields to
	 * -1.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Records the pending sound type and track, then asks the user to allow system-settings
	 * writes. A positive answer opens the system screen for this package with request code 50, and
	 * onActivityResult continues the flow. A negative answer, any other button or a cancel clears
	 * the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		permissionRequestCode = ringtoneType;
		this.pendingPermissionTrack = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingPermissionTrack = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE: {
								// ACTION_MANAGE_WRITE_SETTINGS needs a package: data URI to open
								// the page for this specific app.
								Intent s = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								s.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
								startActivityForResult(s, 50);
								break;
							}

							default:
								permissionRequestCode = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	/**
	 * Records the pending request, then checks the storage permission. Without it, the method
	 * either shows a rationale dialog first or requests directly, with ringtoneType as the request
	 * code. With it, the method maps 1, 2 and 3 to the RingtoneManager types, sets the sound at
	 * once and clears the pending state. Other type values do nothing.
	 */
	private void checkWriteStoragePermission(int ringtoneType, int trackIndex) {
		this.permissionRequestCode = ringtoneType;
		this.pendingPermissionTrack = trackIndex;

		if( ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {

			if( ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										pendingPermissionTrack = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										// Reads the field at click time. That value equals the
										// ringtoneType recorded above unless another request
										// started in the meantime.
										ActivityCompat.requestPermissions(
												Radio193866.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode
										);
										break;

									default:
										permissionRequestCode = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			} else {
				// The result comes back in onRequestPermissionsResult with this same code.
				ActivityCompat.requestPermissions(
						this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			switch( ringtoneType) {
				case 1: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}
			permissionRequestCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Request codes 1 to 3 come from checkWriteStoragePermission. Any other code is passed to the
	 * superclass and ignored here. A grant then sets the sound for the track remembered in
	 * pendingPermissionTrack, and the pending state is cleared whether or not the permission was
	 * granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		int ringtoneType;
		switch( requestCode ) {
			case 1: ringtoneType = RingtoneManager.TYPE_RINGTONE; break;
			case 2: ringtoneType = RingtoneManager.TYPE_NOTIFICATION; break;
			case 3: ringtoneType = RingtoneManager.TYPE_ALARM; break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				ringtoneType = -1;
				break;
		}

		// grantResults can be empty when the request was interrupted, hence the length check
		// before indexing.
		if( ringtoneType != -1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
			// Permission granted by user
			setAsSound(pendingPermissionTrack, ringtoneType);
		}

		permissionRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Created while the activity is constructed on the main thread, so posted Runnables run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Checks, in this order, that external storage is mounted, that a playlist exists, that the
	 * index is valid, that the item is not a live stream and, for ringtones, that the device has
	 * telephony. Each failure shows a long toast. On success SetRingtoneService gets the item, the
	 * playlist folder and the type, and reports back through RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		// getSoundTypeName throws for anything but the three RingtoneManager types, so callers may
		// only pass those here.
		if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if( playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if( item != null) {
					if( item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up lazily, so calls made before the controls exist, or after onStop, simply
	 * skip the update.
	 */
	private void setCurrentTime(String text) {
		if ( currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if ( currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private TextView trackTitleView;

	/**
	 * Records the title before touching the view, so statusText stays correct even when the view
	 * cannot be found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if ( trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if ( trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Moves the list's current index to the position, then fetches the row's item from the adapter
	 * and returns if there is none. It hands the whole playlist to the service, fixes player type
	 * 3 with autoplay off, and starts the play action with TRACK_INDEX. Nothing is sent while
	 * audioService is null; only the current index changes.
	 */
	private void playTrack(int position) {
		if( playlist != null) {
			playlist.setCurrentIndex( position);
		}

		// Assumes the recycler has been set up, which onCreate does before any caller can run.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null? (AudioItem) adapter.getItem(position) : null;
		if( item == null) {
			return;
		}

		// The service receives this activity's playlist object, so later index changes on either
		// side are seen by both.
		if( audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// The play action is addressed to the service's own class, so startService keeps it
			// running beyond this binding.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position );

			startService(intent);

			trackTitleView = null;
			// Clearing trackTitleView just above lets updatePlaybackUi refresh the title. When not
			// yet bound, the method binds with the play intent and the connection callback updates
			// the UI.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toast text. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch(type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * A named file separate from getPreferences(), which holds only this activity's scroll and
	 * playback snapshot. The shuffle and repeat modes live here.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev396765.app378077.AudioActivity";

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. Without one, the mode comes from the local playlist, then from
	 * the service, and finally defaults to SEQUENTIAL. For example, on a first run with no
	 * playlist and no service, SEQUENTIAL is returned.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String stored = getPrefs().getString(PLAYLIST_MODE_TAG, null);
		// valueOf throws if the stored name no longer matches a ShuffleMode constant.
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if( mode == null) {
			if( playlist != null) {
				mode = playlist.shuffleMode;
			} else if( audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. The outcome
	 * arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio193866.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio193866_PlaylistManager.class);

		// The seed playlist carries the identity and modes, namely path, source, shuffle, repeat
		// OFF and this class name as id. It goes to the manager through its static slot rather
		// than through the intent.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = PLAYLIST_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio193866_PlaylistManager.setLoadedPlaylist(builder.build());

		// The manager receives resource ids rather than the arrays themselves, and the
		// SAVE_AFTER_EXPANDING extra makes it write the result to PLAYLIST_FILENAME.
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio193866_track_files);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio193866_track_titles);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio193866_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio193866_track_types);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the refresh spinner now, or records the request until the menu item exists.
		updateRefreshProgress();
	}

	/**
	 * Shows the current playlist, restores the saved scroll row, and then handles any pending
	 * autoplay. An explicit autoPlayTrack wins over autoPlayPending. It plays only when the
	 * service is stopped, or when it is paused on a different playlist, so a paused session of
	 * this same list is left untouched. For example, with the service paused on this list and
	 * autoPlayTrack 2, nothing plays and autoPlayTrack is reset to -1.
	 */
	private void refreshList() {
		if( recyclerView == null) {
			return;
		}

		// The first call creates the adapter, and later calls swap in the possibly replaced
		// playlist while keeping the same adapter.
		if( recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio193866));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if( adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Reads the row saved by savePreferences, with 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if( prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if( layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		Playlist svcPlaylist;
		boolean samePlaylist;
		// Nothing happens here before the service is bound. onServiceConnected handles the same
		// pending values once it connects.
		if( playlist != null && audioService != null) {
			if( autoPlayTrack >= 0) {
				svcPlaylist = audioService.getPlaylist();
				samePlaylist = playlist.isSamePlaylist(svcPlaylist);
				if( audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The explicit track is consumed even when playback was not started, so a
				// returning user is not interrupted later.
				autoPlayTrack = -1;
			} else if( autoPlayPending) {
				svcPlaylist = audioService.getPlaylist();
				samePlaylist = playlist.isSamePlaylist(svcPlaylist);
				if( audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// Returns without clearing autoPlayPending because there was nothing to clear.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist's playback-state name and current index. Nothing is written when the layout manager
	 * is missing.
	 */
	private void savePreferences() {
		if( layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if( prefs != null) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				if( prefEditor != null) {
					prefEditor.putInt("listIndex", position);
					if( playlist != null) {
						prefEditor.putString("playerState", playlist.playbackState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit() rather than apply(), so the values are on disk before onPause
					// returns.
					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * Runs when the audio service bind completes, and reconciles the service with this activity's
	 * playlist.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The binder wraps a reference to the service instance, and the object it returns
			// becomes audioService.
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// A session already paused on this list resumes the blinking time display that onStop
			// stopped.
			if( audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState pb = audioService.getPlaybackState();
				if( pb == AudioService.PlaybackState.Paused) {
					if( statusBlinker != null) {
						statusBlinker.start();
					}
				}
			}

			// An empty service gets this playlist. A service holding the same playlist gives its
			// own instance to the activity and the adapter, so the current index and playback
			// state are shared. A service on a different non-empty playlist is left as it is.
			if( playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if( svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if( playlist.isSamePlaylist(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}

				// Unlike refreshList, pending autoplay here starts without checking the playback
				// state, and both pending values are cleared.
				if( autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if( autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the flag changes; audioService still points at the last instance.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service connects, it selects the audio cache file, requests the cache load,
	 * and starts a new background pass over the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;

			// These two calls come before the task starts, so the cache service has its file names
			// before the pass begins.
			audioCacheService.setCurrentFile( AUDIO_CACHE_FILENAME);
			audioCacheService.requestLoad( CACHE_FILENAME);
			playlistCacheTask = new PlaylistCacheTask();
			playlistCacheTask.host = Radio193866.this;
			playlistCacheTask.execute();
		}

		// Clears cacheTask, while playlistCacheTask is left for onStop to cancel.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Binds the audio service with the START action and player type 3 unless a bind is already
	 * live or pending, and binds the cache service. It registers receivers for audio-service,
	 * ringtone and playlist-manager broadcasts. Broadcasts sent while stopped are lost, so the
	 * final updatePlaybackUi catches the screen up with the service.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Refreshes streamMode from preferences on each start.
		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The flag is set before the bind, see its field.
		if (!cacheBound) {
			cacheBound = true;
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are recreated after every onStop, because onStop sets these fields back to
		// null.
		if( audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if( setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if( setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if( playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio193866.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio193866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio193866.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio193866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio193866.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if( playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs on each start to sync the controls from the service, and does nothing until the
		// service is bound and holds this playlist.
		updatePlaybackUi();
	}

	/**
	 * Saves the playlist and tears down everything that onStart created, in reverse: the
	 * background task, both bindings and the three receivers. It also stops the progress updater
	 * and the blinker and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the playlist manager is busy, so it does not overlap a save or
		// expansion in progress.
		if( playlistExpandable && !Radio193866_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling with interruption stops the per-item loop at its next isCancelled check, and
		// onPostExecute is then skipped.
		if( playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// A pending bind is unbound too, otherwise its later connection would run against a
		// stopped activity.
		if( serviceBound || bindPending) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if( audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if( setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if( playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The progress updater and the blink stop here; onStart and onServiceConnected start them
		// again.
		if( currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if( statusBlinker != null) {
			statusBlinker.stop();
		}

		// The next onStart or playTrack looks these views up again, and a null trackTitleView lets
		// updatePlaybackUi refresh the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Runs each time a managed dialog is shown, so the lookup and the field rendering are repeated
	 * on every display, including the redisplay after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// Needs trackInfoView from onCreateDialog. Each of the five optional sections
				// shows its heading, its separator line and its text only when its field is
				// non-empty, and otherwise all three are GONE.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title falls back to the track_has_no_title string.
						textView.setText( (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View viewHeader = trackInfoView.findViewById(R.id.artist_heading);
					View viewTail = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (viewHeader != null) {
							viewHeader.setVisibility(View.VISIBLE);
						}
						if (viewTail != null) {
							viewTail.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (viewHeader != null) {
							viewHeader.setVisibility(View.GONE);
						}
						if (viewTail != null) {
							viewTail.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					viewHeader = trackInfoView.findViewById(R.id.album_heading);
					viewTail = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (viewHeader != null) {
							viewHeader.setVisibility(View.VISIBLE);
						}
						if (viewTail != null) {
							viewTail.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (viewHeader != null) {
							viewHeader.setVisibility(View.GONE);
						}
						if (viewTail != null) {
							viewTail.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					viewHeader = trackInfoView.findViewById(R.id.year_heading);
					viewTail = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (viewHeader != null) {
							viewHeader.setVisibility(View.VISIBLE);
						}
						if (viewTail != null) {
							viewTail.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (viewHeader != null) {
							viewHeader.setVisibility(View.GONE);
						}
						if (viewTail != null) {
							viewTail.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					viewHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					viewTail = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (viewHeader != null) {
							viewHeader.setVisibility(View.VISIBLE);
						}
						if (viewTail != null) {
							viewTail.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (viewHeader != null) {
							viewHeader.setVisibility(View.GONE);
						}
						if (viewTail != null) {
							viewTail.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					viewHeader = trackInfoView.findViewById(R.id.description_heading);
					viewTail = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (viewHeader != null) {
							viewHeader.setVisibility(View.VISIBLE);
						}
						if (viewTail != null) {
							viewTail.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so that it runs after the new text has been
							// laid out. Scrolling immediately would be clamped to the old content
							// height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
						if (viewHeader != null) {
							viewHeader.setVisibility(View.GONE);
						}
						if (viewTail != null) {
							viewTail.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Starts the lookup for pendingItem. A live stream queries stream info unless its URL
			// failed last time. Other items load metadata from the bundled asset or from the
			// remote URI. Each result path removes this progress dialog and opens the info dialog.
			case GET_TRACK_INFO_DIALOG_ID: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A URL that failed last time skips the network request and goes straight
						// to empty stream info.
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							StreamInfoTask.LoadListener callback = new StreamInfoTask.LoadListener() {
								@Override
								public void onLoaded(TrackMetadata2 metadata) {
									showTrackInfo(item, metadata);
								}

								@Override
								public void onError(String url, int code) {
									// All lookups go through 7.html, so every failure is remembered.
									lastBadHtml = url;
								}
							};
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							// Passes the shared empty instance, which showTrackInfo recognises by
							// identity and shows as title only.
							showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
						}
					}
					else {
						// pendingItem is already this item; both branches reassign it before the
						// task starts.
						pendingItem = item;
						MetadataCallback callback = new MetadataCallback() {
							@Override
							public void onMetadata(TrackMetadata metadata) {
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(GET_TRACK_INFO_DIALOG_ID);
								trackInfoTitle = item.title;
								trackInfoArtist = metadata != null ? metadata.artist : "";
								trackInfoAlbum = metadata != null ? metadata.album : "";
								trackInfoYear = metadata != null ? metadata.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(TRACK_INFO_DIALOG_ID);
								Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
							}
						};
						// Assets are opened with AssetManager.openFd, which only works for assets
						// stored uncompressed in the package.
						if (item.isAsset()) {
							MetadataLoadTask task = new MetadataLoadTask(callback);
							this.trackInfoTask = task;
							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed to the asset path. For
								// example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}

								AssetFileDescriptor afd = getAssets().openFd(url);
								task.execute(afd);

							} catch (IOException e) {
								// A failed open clears the pending lookup and posts a toast that
								// names the track, so the progress dialog does not stay up.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if ( handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GET_TRACK_INFO_DIALOG_ID);
											showingTrackInfo = false;
											Toast.makeText(Radio193866.this,
													getString(R.string.error_getting_track_info_fmt, item.title),
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							// Non-asset items are looked up by their URI.
							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// Without an item there is nothing to look up, so the progress dialog is
					// removed and a load-error toast is shown.
					if ( handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GET_TRACK_INFO_DIALOG_ID);
								showingTrackInfo = false;
								Toast.makeText(Radio193866.this, R.string.error_track_info_load_error, Toast.LENGTH_LONG).show();
							}
						});
					}

					Analytics.trackEvent( "Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}
	}

	/**
	 * Called once per dialog id until removeDialog discards it. That is why every result path
	 * calls removeDialog for the progress dialog: the next request then creates it again, and
	 * onPrepareDialog starts a new lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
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

			// Cancelling the progress dialog stops a running lookup and drops the pending item, so
			// a recreated activity will not restart it.
			case GET_TRACK_INFO_DIALOG_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// With no task running the cancel only closes the dialog, and pendingItem
						// is left as it is.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the screen, restores the state of the track-info dialog and the refresh action, and
	 * then gets the playlist in one of three ways. If the manager is busy, its broadcast will
	 * deliver the list. An expandable list is loaded from the saved file. Otherwise the list is
	 * built from resource arrays and shown at once. The service binding waits until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before onStart, which registers receivers with this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio193866_activity_title);

		// The control strip is a ViewStub inflated with radio_controls. If the inflate returns
		// nothing, the stub is hidden.
		ViewStub buttonHeaderStub = (ViewStub)findViewById(R.id.music_controls);
		if( buttonHeaderStub != null) {
			buttonHeaderStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout, which
			// onToolbarSwatchReady looks up as R.id.music_controls.
			buttonHeaderStub.setInflatedId(View.NO_ID);
			View inflatedLayout = buttonHeaderStub.inflate();
			if( inflatedLayout == null) {
				buttonHeaderStub.setVisibility(View.GONE);
			}
		}

		// The buttons exist only after the stub is inflated, so these lookups must stay below it.
		if( playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if( playButton != null) {
			playButton.setOnClickListener(this);
		}
		if( pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if( pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if( stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if( stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, because it is used here and elsewhere without a
		// null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name id is resolved once, and the share paths later use it as the fallback text.
		if( appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean restoredState = false;

		// These keys must match those written in onSaveInstanceState.
		if ( savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was interrupted counts as restored state, which sets the load age
			// below to zero.
			if (pendingItem != null)
			{
				restoredState = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restores the now-playing title into the view straight away, before the service is
			// bound.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restores the three refresh-related flags before the branch below can overwrite them.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A negative or missing extra leaves autoPlayTrack at -1, meaning no autoplay.
		Intent intent = getIntent();
		if( intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// autoPlayPending always starts false here.
		autoPlayPending = false;

		// If the manager is already loading or expanding, a second request is not sent; its
		// broadcast will deliver the result.
		if( !Radio193866_PlaylistManager.isLoadingOrExpanding(this) ) {
			// An expandable list asks the manager to load the saved file. The manager answers
			// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio193866_track_types, R.array.Radio193866_track_files);
			if( playlistExpandable) {
				needRefreshAction = true;
				// Restored track info state loads the saved playlist regardless of its age
				long period = showingTrackInfo || restoredState ? 0L : 86400000L;
				loadPlaylist(period);
			} else {
				// A fixed list is built synchronously from the four resource arrays, with shuffle
				// from preferences, repeat OFF and this class name as id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = PLAYLIST_KEY;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Radio193866_track_files, R.array.Radio193866_track_titles, R.array.Radio193866_track_descriptions, R.array.Radio193866_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// A fresh instance computes the flags itself, while a recreated one keeps the restored
			// values.
			if( savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio193866_track_types, R.array.Radio193866_track_files);
			}
			// A running expansion shows the refresh spinner, or records the request until the menu
			// is built.
			if( Radio193866_PlaylistManager.isExpanding(this)) {
				updateRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad banner is requested for the content ad layout.
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation is stored in the rotation field.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Passing -1 takes the colours from the theme until onToolbarSwatchReady supplies a
		// swatch.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata lookup and drops the item and service references before the
	 * superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		if( trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		// Dropping the reference makes any later guarded call here a no-op.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Keeps the share action visible with its icon, or removes it when shareMenuEnabled is off.
	 * The refresh item is kept only for expandable lists. If a refresh was requested before the
	 * menu existed, the spinner starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The inner null check repeats the outer one, so the action flag and the icon are set once
		// the item is found.
		if ( shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int iconId = R.drawable.ic_share_black_24dp;

					shareItem.setIcon(iconId);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Assigning refreshItem comes before updateRefreshProgress, which needs it in order to
		// expand the action view.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				updateRefreshProgress();
			}
		} else {
			// With no refresh item the field is null, and updateRefreshProgress only records
			// requests.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the superclass's three-argument overload with this inflater and menu.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Items handled here return true, and the rest fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if( audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// Builds share text from the most specific source available. For example, remote item
			// U playing "Song" gives listening_to("Song") plus " " and U.
			case R.id.share: {
				String trackTitle = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						trackTitle = getString(R.string.listening_to, nowPlayingText);
					}
					// The URI of a remote current item is appended even when there is no title
					// text, in which case the URI alone is shared.
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (trackTitle.length() > 0) {
							trackTitle += " ";
						}
						trackTitle += item2.uri;
					}
				} else if ( playlist != null && playlist.getCurrentIndex() != -1) {
					trackTitle = getNowPlayingText(playlist.getCurrentItem());
				}

				// When no title was found, the app name is wrapped in listening_to instead.
				if (trackTitle.length() == 0) {
					String app = AppInfo.getAppName(this, appNameResId);
					trackTitle = getString(R.string.listening_to, app);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(shareIntent);
			}
			handled = true;
			break;

			// The three repeat items only act, and only count as handled, when a playlist exists.
			case R.id.repeat_mode_all:
				if( playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if( playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if( playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Saves the visible row first, so the list can scroll back to it once the expanded
			// playlist arrives.
			case R.id.refresh:
				// The expansion runs in the manager service. The list is replaced when
				// PLAYLIST_EXPANDED arrives, and the spinner stops then or on ERROR_EXPANDING.
				savePreferences();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio193866");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
				break;

			// This item always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
		}

		// Returns the superclass result for anything not handled above.
		if( !handled) {
			handled = super.onOptionsItemSelected(item);
			if( handled) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Called by the adapter for a row tap.
	 */
	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored; a RecyclerView reports -1 for a row with no adapter
		// position.
		if( position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio193866");
	}

	/**
	 * Context-menu items carry their action as the group id and the track position as the item id,
	 * and onContextItemSelected reads both back. Group 6 is track info, groups 1 to 3 are the
	 * sound types, and group 4 is share. Nothing is added for an invalid position.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// Invalid positions produce an empty menu.
		if( playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			int titleId;
			if( item != null) {
				menu.setHeaderTitle(item.title);
				// The info item is added only for a resolvable item, because the lookup needs it.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				titleId = R.string.audio_context_menu_title;
				menu.setHeaderTitle(titleId);
			}

			// A ringtone needs a phone, so the ringtone item is also hidden on devices without
			// telephony.
			if( ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if( notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if( alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if( shareTrackEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Routes each action by group id, with the item id as the track position. Every group returns
	 * true even when a guard blocks the action, so the menu counts as consumed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position was stored as the item id by onCreateTrackMenu.
		int position = item.getItemId();
		// -1 is never a track position, so such items go to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		} else if (item.getGroupId() == 1) {
			// The sound groups check their switch again, then go through the write-settings step
			// when it is needed before the storage permission step.
			if( ringtoneEnabled) {
				if( canWriteSettings()) {
					checkWriteStoragePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			return true;
		} else if (item.getGroupId() == 2) {
			if( notificationSoundEnabled) {
				if( canWriteSettings()) {
					checkWriteStoragePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			return true;
		} else if (item.getGroupId() == 3) {
			if( alarmSoundEnabled) {
				if( canWriteSettings()) {
					checkWriteStoragePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			return true;
		} else if (item.getGroupId() == 4) {
			// Shares the row's formatted text, with the app name in listening_to when the item has
			// neither title nor URI.
			if (shareTrackEnabled) {
				String trackTitle = "";
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						trackTitle = getNowPlayingText(audioItem);

						// getNowPlayingText returns an empty string only when the item has neither
						// title nor URI.
						if (trackTitle.length() == 0) {
							String app = AppInfo.getAppName(this, appNameResId);
							trackTitle = getString(R.string.listening_to, app);
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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
		} else if (item.getGroupId() == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(GET_TRACK_INFO_DIALOG_ID);
				}
			}
			return true;
		} else if (item.getGroupId() == 11) {
			// Queue for download and play
			if( playlist != null) {
				// Download then play: only downloadable items that are not live streams qualify.
				// The play intent carries the index, the player type, the playlist id, the manager
				// prefix, the title and a PendingIntent that reloads the saved playlist, so
				// playback can start after the download even if this activity has gone.
				AudioItem audioItem = playlist.getItem(position);
				if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from IdGenerator.next().
					// PendingIntents that differ only in extras, with the same code and flags 0,
					// would otherwise resolve to one existing instance carrying the old extras.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
					if( currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					// The extras tell the service which manager to use and which playlist file to
					// reload.
					playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio193866_PlaylistManager.getActionPrefix());
					if( title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
					}
					Intent loadIntent = Radio193866_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					// Fires the play intent at AudioService when the download completes.
					PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if( resultIntent != null) {
						// A bound cache service is called directly. Otherwise an explicit DOWNLOAD
						// intent with the same autoplay PendingIntent starts the service.
						if( audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, resultIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", resultIntent);
							startService(downloadIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio193866");
					} else {
						Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
					return true;
				}
			}
			return true;
		} else if (item.getGroupId() == 12) {
			// Queue for download
			if( playlist != null) {
				// Queues a download without playback, with the same eligibility rule and the same
				// bound-or-intent fallback as above.
				AudioItem audioItem = playlist.getItem(position);
				if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if( audioCacheService != null) {
						audioCacheService.queueDownload(audioItem.uri);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					return true;
				}
			}
			return true;
		} else if (item.getGroupId() == 13) {
			// Cancel download
			if( playlist != null && audioCacheService != null) {
				// Cancelling needs a bound cache service; with none, nothing happens.
				AudioItem audioItem = playlist.getItem(position);
				if( audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		} else if (item.getGroupId() == 14 || item.getGroupId() == 15) {
			// Groups 14 and 15 both start playback of the row.
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio193866");
			return true;
		} else if (item.getGroupId() == 16) {
			// Pause
			boolean playingThis = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			// Pause and stop act only when the service holds this playlist and the row is its
			// current track. Other rows are ignored.
			if( audioService != null && playlist != null && playingThis && playlist.isCurrentIndex(position)) {

				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		} else if (item.getGroupId() == 17) {
			// Stop
			boolean playingThis = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			// The stop action is sent only for the current track of this playlist.
			if( audioService != null && playlist != null && playingThis && playlist.isCurrentIndex(position)) {

				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		} else if (item.getGroupId() == 18) {
			// Clear
			boolean clearIt = false;
			// Clearing resets the saved playback progress of the row to 0. For the current track
			// of this playlist the player is released first. For any other row the reset needs a
			// bound cache service.
			if( audioService != null && playlist != null) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playingThis && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// The player is released before the progress reset, so it cannot write a later
					// position back over the 0.
					audioService.releasePlayer();

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}
					clearIt = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						clearIt = true;
					}
				}

				// The rows are redrawn only when a reset happened.
				if (clearIt) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		} else if (item.getGroupId() == 19) {
			// Delete
			if( playlist != null) {
				// Deletes the cached copy through the bound service, or through a DELETE intent
				// when the service is not bound.
				AudioItem audioItem = playlist.getItem(position);
				if( audioItem != null) {
					if( audioCacheService != null) {
						audioCacheService.deleteCached(audioItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the share text. Title "T" with artist "B" gives "T (B)". With album "A" as well, it
	 * gives "T (A, B)". A shareable item adds " " and its URL. An item without a title uses its
	 * URL, and a non-empty result is wrapped in listening_to.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		// A null item yields an empty string, so callers fall back to the app name.
		String nowPlayingText = "";
		if ( audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Year comes last, and separators appear only between present parts. For example,
				// title "T" with only year "1999" gives "T (1999)", and artist "B" with year
				// "1999" gives "T (B, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = audioItem.title + " (";
					if (hasAlbum) {
						nowPlayingText = nowPlayingText + album;
						if (hasArtist) {
							nowPlayingText = nowPlayingText + ", " + artist;
						}
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingText = nowPlayingText + artist;
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText = nowPlayingText + year;
					}
					nowPlayingText = nowPlayingText + ")";
				} else {
					nowPlayingText = audioItem.title;
				}

				// Only titled items get the URI suffix.
				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText = nowPlayingText + audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				// An untitled item's URI is wrapped in listening_to like any other text.
				nowPlayingText = audioItem.uri;
			}
		}
		if (nowPlayingText.length() > 0)
			nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Before API 23 the permission is granted at install time, so no runtime check is needed.
	 */
	private boolean canWriteSettings() {
		if( Build.VERSION.SDK_INT >= 23 ) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE marks a device with
	 * no phone radio, and ringtone options are refused on it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Writes the keys that onCreate reads back. pendingItem is stored only while a lookup is
	 * running, and the dialog's scroll position is read from the live view only while the info
	 * dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// When the dialog is not showing, the key is left out and onCreate restores the default 0.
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
		// refreshInProgress is stored under this key, and onCreateOptionsMenu replays it after
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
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
		// Recorded before returning the superclass result; onPause resets it.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row and the playback snapshot every time the activity leaves the
		// foreground.
		savePreferences();
		retainedInstance = false;
	}

	/**
	 * When an expandable activity comes back from stopped, it asks the manager where the list
	 * stands. EXPANDED repeats the expansion, and SAVED loads the file if it is less than 86400000
	 * ms (24 hours) old. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			// The status is read from the manager without any broadcast round trip.
			PlaylistStatus playlistStatus = Radio193866_PlaylistManager.readStatus(this);

			if( playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if( playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * A primary value of -1 means no swatch colour, so the control strip background is left as it
	 * is. primaryDark is passed on unchanged, and -1 there means theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int primaryDark) {
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(primaryDark);
	}

	/**
	 * Click handler for the control-strip buttons. Next and previous either command the service or
	 * move the local index, depending on whether the service holds this playlist. The shuffle and
	 * repeat indicators cycle the modes with a toast, and play starts from the playlist's current
	 * index.
	 */
	@Override
	public void onClick(View view) {
		if( view != null) {
			switch (view.getId()) {
				case R.id.stop:
					if( audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.next:
					// When the service holds this playlist, it advances playback itself. Otherwise
					// only the local current index moves, a manual advance, and the rows are
					// redrawn.
					if( isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if( playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.prev:
					if( isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else if( playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
					// The shuffle toggle reads the effective mode through getPlaylistMode, so a
					// stored preference counts even when the playlist holds something else.
					if( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on) );
					} else {
						setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off) );
					}
					break;

				case R.id.indicator_repeat: {
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist
					// or mode counts as OFF, so the first click selects ONE_TRACK.
					Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch( mode) {
						case OFF:
							setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song) );
							break;

						case ONE_TRACK:
							setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs) );
							break;

						case ALL_TRACKS:
							setRepeatMode( Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
					break;
				}

				case R.id.play:
					if( audioService != null) {
						// The service receives this playlist before the play action, so the
						// TRACK_INDEX refers to it.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Without a playlist the index sent is 0.
						intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
						startService(intent);

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio193866");
					}
					break;

				case R.id.pause:
					if( audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Runs on a background thread and reconciles the cache service's records with the items of the
	 * host's playlist. Cached flags are checked against the files on disk. Queued downloads are
	 * sent again when downloads are allowed. Items the service is not playing lose any playing or
	 * streaming state, and the current item's state is taken from the service. The result says
	 * whether any record changed.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Assigned before execute() and read from the background thread.
		 */
		Radio193866 host;

		/**
		 * Unboxes the Boolean from doInBackground and redraws only if the pass changed something
		 * and was not cancelled.
		 */
		protected final void onPostExecute(Object o) {
			Boolean changed = (Boolean)o;
			if( !isCancelled() && changed && this.host.recyclerView != null) {
				RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
				if( adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		protected final void onCancelled() {
		}

		/**
		 * Host fields are copied into locals once, so the loop works on a single playlist and
		 * service even if the activity replaces them during the pass.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist list = this.host.playlist;
			AudioService currentService = this.host.audioService;
			// Without a playlist or a bound cache service, nothing is reconciled and false is
			// returned.
			if (list != null && this.host.audioCacheService != null) {
				// Files are treated as present only when external storage is mounted, read-only or
				// writable. Otherwise every cached item fails the existence check below.
				String storageState = Environment.getExternalStorageState();
				boolean cacheAllowed = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				// When downloads are not allowed, queued items stay queued.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (currentService != null) {
					boolean samePlaylist = list.isSamePlaylist(currentService.getPlaylist());
					// When the service holds another playlist, items are compared with an empty
					// item, so none of them counts as the current one.
					AudioItem currentAudioItem = samePlaylist ? currentService.getCurrentItem() : AudioItem.empty();
					int count = list.size();
					int i = 0;
					// isCancelled is checked before each item, so onStop's cancel ends the pass
					// early.
					while (i < count && !isCancelled()) {
						AudioItem audioItem = list.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean matchCurrentItem = audioItem.isSameAs(currentAudioItem);
							// Only items that already have a cache record have their file state
							// reconciled.
							if (this.host.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = this.host.audioCacheService.getCacheItem(url);
								// An item marked cached whose file is missing, or whose storage is
								// not readable, loses its cached flag. For
								// example, a cached item whose file was deleted becomes uncached.
								if (cacheItem.cached) {
									boolean fileExists = cacheAllowed && this.host.isCachedFile(cacheItem.fileName);
									if (!fileExists) {
										this.host.audioCacheService.setItemCached(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download whose file exists becomes cached, and
									// one whose file is gone goes back to NONE. Either way the
									// record has changed.
									boolean fileExists = cacheAllowed && this.host.isCachedFile(cacheItem.fileName);
									if (fileExists) {
										this.host.audioCacheService.setItemCached(url, true);
									} else {
										this.host.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// The state is read from the record fetched above, after any file
								// reconciliation.
								CacheItem.CacheState itemState = cacheItem.state;

								// Queued items are sent back to the download queue only when
								// downloadable and not live.
								if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										this.host.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !matchCurrentItem)) {
									// A record still marked playing or streaming for an item the
									// service is not playing becomes STOPPED.
									this.host.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item in this playlist takes STREAMING or
							// PLAYING while the service plays, or PAUSED while it is paused. Other
							// service states leave the record unchanged.
							if (samePlaylist && matchCurrentItem) {
								if (currentService.isPlaying()) {
									if (currentService.isStreaming()) {
										this.host.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.host.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (currentService.isPaused()) {
									this.host.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
						i++;
					}
				} else {
					// Without a bound audio service only the file-existence reconciliation runs.
					// Queue and playback states are left alone.
					int count = list.size();
					int i = 0;
					while (i < count && !isCancelled()) {
						AudioItem audioItem = list.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (this.host.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = this.host.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									boolean fileExists = cacheAllowed && this.host.isCachedFile(cacheItem.fileName);
									if (!fileExists) {
										this.host.audioCacheService.setItemCached(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = cacheAllowed && this.host.isCachedFile(cacheItem.fileName);
									if (fileExists) {
										this.host.audioCacheService.setItemCached(url, true);
									} else {
										this.host.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
						i++;
					}
				}
			} else if (this.host.playlist != null) {
				AudioCacheService service = this.host.audioCacheService;
			}
			// Boxed for the untyped AsyncTask; onPostExecute unboxes it.
			return Boolean.valueOf(changed);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( "com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if( "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME if it is no older than maxAgeMillis; callers pass
	 * 86400000 ms (24 hours) or 0. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
	 * makes the receiver start an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio193866.PlaylistManager.action.LOAD", null, this, Radio193866_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Collapses the refresh action view if the item exists, and clears any deferred request in
	 * every case.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Expands the refresh action view when the item exists. Otherwise it sets refreshInProgress,
	 * so the flag means "requested but not yet shown", not "running".
	 */
	private void updateRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		} else {
			// onCreateOptionsMenu sees this flag and starts the spinner once the item exists.
			refreshInProgress = true;
		}
	}

	/**
	 * The playlist object goes to the manager through its static slot, and the SAVE intent carries
	 * only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio193866.PlaylistManager.action.SAVE", null, this, Radio193866_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio193866_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True only when the service is bound and holds a playlist that isSamePlaylist reports as this
	 * one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Hands a freshly loaded playlist to the audio service, carrying over the current track and playback state
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service has no playlist, the new one is handed over without carrying anything
		// across.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// When the service's playlist does not match the activity's current one, it must
				// at least be the same playlist as the new list, otherwise the method returns
				// without handing anything over.
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is reused while it still points at the service's
					// current item. Otherwise the item is searched in the new list, first as an
					// item and then by URI. For example, if URI U was at index 3 and sits at index
					// 5 in the new list, 5 is used.
					int targetIndex = svcPlaylist.getCurrentIndex();
					if (targetIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(targetIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							targetIndex = newPlaylist.indexOf(currentItem);
							if (targetIndex == -1) {
								targetIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							targetIndex = -1;
						}
					}
					// An index that was not found leaves the new list's current index unchanged.
					if( newPlaylist.isValidIndex(targetIndex)) {
						newPlaylist.setCurrentIndex(targetIndex);
					}
				}
				// The playback state is copied whenever the service had a playlist, including when
				// it matched the activity's current one.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Player type 3 is set again along with the new playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded list replaces the activity's
	 * playlist, is synced to the service, is shown and, if it was loaded, is saved back. A missing
	 * saved file triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( "com.mivorio.dev396765.app378077.Radio193866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service is switched only when it
				// has no playlist or is already on this one, so playback of another screen's list
				// continues.
				boolean proceedWithReplacement = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded list always starts with repeat OFF and takes its shuffle mode from
				// preferences.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The loaded list is taken from the manager's static slot; a null slot leaves
				// everything unchanged.
				Playlist newPlaylist = Radio193866_PlaylistManager.getLoadedPlaylist();
				if( newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing before refreshList lets refreshList see the service's state when it
					// decides about autoplay.
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded list is written back through the manager.
					savePlaylist();
					if( proceedWithReplacement) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// After the swap the controls are refreshed, and a session already paused on
					// this list resumes blinking.
					updatePlaybackUi();

					if( audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState pb = audioService.getPlaybackState();
						if( pb == AudioService.PlaybackState.Paused) {
							if( statusBlinker != null) {
								statusBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev396765.app378077.Radio193866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from resources and the outcome
				// arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if( "com.mivorio.dev396765.app378077.Radio193866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as for a loaded list, without the save, because the expansion
				// was requested with SAVE_AFTER_EXPANDING.
				boolean proceedWithReplacement = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio193866_PlaylistManager.getLoadedPlaylist();
				if( newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if( proceedWithReplacement) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager supplied no playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev396765.app378077.Radio193866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev396765.app378077.Radio193866.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name, and valueOf throws for a name PlaylistStatus
				// does not define.
				String statusStr = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Only ERROR_EXPANDING changes anything here, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
							break;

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
	 * Mirrors the audio service's broadcasts onto the controls. Broadcasts about another playlist,
	 * or any broadcast while the service is unbound, are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioService.PlaybackState state;
			String action = intent.getAction();
			// Also filters out every broadcast before the service is bound, since audioService is
			// still null then.
			if( !isPlayingThisPlaylist()) {
				return;
			}

			if( "com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState name; a missing extra or an unknown name
				// makes valueOf throw.
				state = AudioService.PlaybackState.valueOf(stateStr);

				switch( state) {
					// Preparing shows the new title and the pause button, stops blinking and
					// resets the time to 0:00.
					case Preparing:
						if( audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons( true);

						if ( statusBlinker != null && currentTimeView != null) {
							statusBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if( seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					// updatePlaybackUi restarts the one-second progress updater while playing.
					case Playing: {
						updatePlaybackUi();

						updatePlayPauseButtons( true);

						if ( statusBlinker != null && currentTimeView != null) {
							statusBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					// The pause state shows the play button and makes the time display blink.
					case Paused:
						updatePlayPauseButtons( false);
						if( statusBlinker != null) {
							statusBlinker.start();
						}
						break;

					// Stop resets the seek bar and the time, shows play, ends blinking and clears
					// a real title, while leaving the no_track placeholder in place.
					case Stopped:
						if( seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if( seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons( false);

						if ( statusBlinker != null && currentTimeView != null) {
							statusBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The comparison with no_track leaves the placeholder in place and clears
						// only a real title.
						if ( statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// After every state change the rows are redrawn so per-track indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if( "com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
				if( seekBar != null) {
					// A missing position extra counts as 0.
					int seekPos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				} else {
					int seekPos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if( "com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. While stopped, a non-empty text
				// replaces a real title with "".
				if( nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					// While stopped, a real title is replaced by an empty one, but the no_track
					// placeholder stays.
					if ( statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if( "com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
			} else if( "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the title; a null one is ignored.
				String errorMsg = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
				if( errorMsg != null) {
					setTrackTitle(errorMsg);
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
	 * Refreshes the title, the time and the buttons from the service, but only when it holds this
	 * playlist. The progress updater is restarted while playing.
	 */
	private void updatePlaybackUi() {
		if( audioService != null && isPlayingThisPlaylist()) {
			if( audioService.hasTrack()) {
				// The title comes from the service only when the view reference was cleared by
				// playTrack or onStop. Otherwise the title set by broadcasts stays.
				if( trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// A position of -1 shows 0:00.
				int currentPosition = audioService.getPosition();
				if( currentPosition != -1) {
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					setCurrentTime("0:00");
				}

				if( audioService.isPlaying() && currentTimeView != null) {
					// Removing the Runnable before posting keeps a single one-second chain
					// running; otherwise each call would add another.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}

			// The buttons are updated even when the service has no track.
			updatePlayPauseButtons( audioService.isPlaying());
		}
	}
}
