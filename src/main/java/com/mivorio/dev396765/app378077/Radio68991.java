/*
 * Drives a radio track list: it builds or loads a Playlist, shows it in a RecyclerView and
 * controls playback through a bound AudioService, with an AudioCacheService bound alongside for
 * downloaded copies. onStart binds both services and registers three local receivers, and onStop
 * saves the playlist, cancels the cache task, unbinds and unregisters them again. When the track
 * list is expandable, Radio68991_PlaylistManager loads or expands it in the background. Its
 * broadcasts install the new list, sync it with the service and lay out the rows. Track info goes
 * from progress dialog 3, which starts a loader, to dialog 2, which shows the trackInfo fields the
 * loader fills. Setting a ringtone, notification or alarm sound first passes the write-settings
 * and storage-permission steps.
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
import java.lang.ref.WeakReference;

public class Radio68991 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
	private static boolean firstRun = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int toolbarBackgroundColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info description. onSaveInstanceState captures it from
	 * the live dialog, onCreate restores it and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info dialog is being prepared. It is set before showDialog(3), read by
	 * onPrepareDialog, and parcelled under "GettingTrackInfo" so a recreated activity can reopen
	 * the dialog.
	 */
	AudioItem pendingTrack;
	/**
	 * Loader started for dialog 3. Cancelling the progress dialog or destroying the activity
	 * cancels it, and the result callbacks clear it.
	 */
	TrackInfoTask2 currentInfoTask;
	/**
	 * URL of the last stream whose info request ended in ERROR_HTTP or ERROR_BAD_HTML. It is
	 * written from StreamInfoListener.onError, so it is volatile to keep the write visible to the
	 * thread that later reads it in isNewBadHtml.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When set, the next layout or service connection plays track 0 once and then clears it.
	 * onCreate starts it at false.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh progress has to be shown before the options menu exists.
	 * onCreateOptionsMenu then expands the refresh item, and the flag survives recreation under
	 * "StartProgressWhenActionReady".
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoTask infoLoader;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once through
	 * AppInfo.
	 */
	int appNameResId = -1;
	/**
	 * Ringtone request code (1 ringtone, 2 notification, 3 alarm) kept across the permission round
	 * trips; -1 means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist index that pairs with pendingPermissionRequest; it is reset to -1 together with it.
	 */
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * ARGB colour for the controls until applyToolbarColors resolves the theme or swatch colour.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarTintColor = 0xDFFFFFFF;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	/**
	 * Phase flag for the blinking time label; each timer tick shows or hides the label according
	 * to it, then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread, where the
	 * dialogs are shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1. It is consumed by layout() or
	 * onServiceConnected, whichever runs with both playlist and service present.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Defines callbacks for service binding.
	 * Passed to bindService().
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs once the AudioService is bound. It refreshes the controls and blinks the time label
		// if this playlist is paused. If the service already holds an equivalent list, the
		// activity adopts the service's own instance so both share one index and state. If the
		// service holds no list, it gets ours. A service list that differs is left in place.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder;

			// The binder carries a reference to the service; its get() result can be null, which
			// is why the steps below check audioService before using it.
			binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			isTimeDisplayEnabled();
			updateUiFromService();
			if
				(
				(audioService != null) &&
					(isServicePlayingThisPlaylist()) &&
					(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				)
			{
				startBlinking();
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist serviceList;
				AudioListAdapter adapter;

				serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() != 0))
				{
					// Adopting serviceList rather than pushing ours keeps the service's current
					// index and playback state instead of resetting them.
					if (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// A requested auto-play track wins over pendingAutoPlay; the return skips the
				// track-0 path and both flags are cleared, so neither fires again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}
				if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		// Clears only the bound flag; audioService keeps its last reference until onDestroy nulls
		// it.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	// Defines callbacks for service binding.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Runs once the cache service is bound. It points the service at its working file, asks it
		// to load this activity's cache file and then starts a CacheSyncTask. The task's activity
		// field has to be set before execute, because doInBackground reads every field through it.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder;

			binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestLoad("Radio68991_cache.dat");
			isCacheEnabled();
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio68991.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			infoLoader = null;
			isCacheEnabled();
		}
	};

	/**
	 * Each tick of the timer shows or hides the time label according to blinkVisible and then
	 * flips the flag, which makes the label blink while playback is paused; stopBlinking leaves it
	 * visible.
	 */
	private BlinkTimer blinkTimer =
		new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Polls the service position once per second while it plays. It writes the position to the
	 * seek bar when one exists and always to the time label. It reposts itself only while
	 * isPlaying() is true, so the loop ends by itself when playback stops or pauses. A position of
	 * -1 means none and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				int pos;
				String text;

				if (seekBar != null)
				{
					pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						text = formatTime(pos);
						setTimeText(text);
					}
					else
					{
						seekBar.setProgress(pos);
						text = "0:00";
						setTimeText(text);
					}
					if (audioService.isPlaying())
					{
						// Post event to update position again in 1 second.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					isTimeDisplayEnabled();
					pos = audioService.getPosition();
					if (pos != -1)
					{
						text = formatTime(pos);
						setTimeText(text);
					}
					else
					{
						text = "0:00";
						setTimeText(text);
					}
					if (audioService.isPlaying())
					{
						// Post event to update position again in 1 second.
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds "radio_event" from the lower-cased literal.
	 */
	private static String getEventName()
	{
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Builds share text for one track. Example: title "Song", artist "Band", no album and year
	 * "1999" give "Song (Band, 1999)", and a shareable uri is appended after a space. With an
	 * empty title only the uri is used, and a null track leaves the status empty. A non-empty
	 * result is wrapped in R.string.listening_to; an empty one is returned as is.
	 */
	private String describeNowPlaying(AudioItem track)
	{
		String status = "";
		if (track != null)
		{
			String trackName = track.title;
			if ((trackName != null) && (trackName.length() > 0))
			{
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				Boolean hasArtist = (artist != null) && (artist.length() > 0);
				Boolean hasAlbum = (album != null) && (album.length() > 0);
				Boolean hasYear = (year != null) && (year.length() > 0);
				// Artist, album and year are joined by ", " in that order, skipping empty ones;
				// for example album "Live" and year "2001" with no artist give "Song (Live,
				// 2001)".
				if (hasArtist || hasAlbum || hasYear)
				{
					trackName = trackName + " (";
					if (hasArtist)
					{
						trackName += artist;
						if (hasAlbum)
						{
							trackName += ", " + album;
						}
						if (hasYear)
						{
							trackName += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						trackName += album;
						if (hasYear)
						{
							trackName += ", " + year;
						}
					}
					else if (hasYear)
					{
						trackName += year;
					}
					trackName += ")";
				}
				status = trackName;
				if (track.isRemote())
				{
					if (status.length() > 0)
					{
						status += " ";
					}
					status += track.uri;
				}
			}
			else
			{
				String trackFile = track.uri;
				if ((trackFile != null) && (trackFile.length() > 0))
				{
					status = track.uri;
				}
			}
		}
		return (status.length() > 0) ? getString(R.string.listening_to, status) : "";
	}

	/**
	 * requestCode 1, 2 or 3 selects ringtone, notification or alarm, and the same value serves as
	 * the permission request code. track is a playlist index. Both are kept in
	 * pendingPermissionRequest and pendingPermissionTrack so that onRequestPermissionsResult and
	 * onActivityResult can finish the job. Every path that gives up resets both to -1.
	 */
	private void checkPermissionThenSetRingtone(final int requestCode, int track)
	{
		int permissionCheck;
		boolean granted;

		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = track;

		permissionCheck = ContextCompat.checkSelfPermission(Radio68991.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		granted = permissionCheck == PackageManager.PERMISSION_GRANTED;
		if (!granted)
		{
			boolean showRationale =
				ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// With a rationale due, the user is asked first. The positive button re-issues the
			// request with the stored code, and any other button or a cancel clears the pending
			// pair. The answer arrives in onRequestPermissionsResult.
			if (showRationale)
			{
				String msg = Radio68991.this.getString(R.string.file_save_permission_request);
				showConfirmDialog(msg,
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							int buttonResId;

							buttonResId = which;
							switch (buttonResId)
							{
							case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions
										(
										Radio68991.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest
										);
									break;
								}
							default:
								{
									pendingPermissionRequest = -1;
									pendingPermissionTrack = -1;
									break;
								}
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
					}
				);
			}
			else
			{
				// No rationale is needed, so the system prompt is shown directly;
				// onRequestPermissionsResult finishes the job with pendingPermissionTrack.
				ActivityCompat.requestPermissions
					(
					Radio68991.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode
					);
			}
		}
		else
		{
			// Permission is already held, so the chosen sound is set at once. A code other than 1,
			// 2 or 3 sets nothing but still clears the pending pair.
			switch (requestCode)
			{
			case 1:
				setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing maxAge under the
	 * max-age extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver. Callers pass 24*60*60*1000 = 86,400,000 (one day) or 0.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent;

		intent = new Intent
			(
			"com.mivorio.dev396765.app378077.Radio68991.PlaylistManager.action.LOAD",
			null,
			this,
			Radio68991_PlaylistManager.class
			);
		intent.putExtra
			(
			"com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
			"Radio68991_playlist.json"
			);
		intent.putExtra
			(
			"com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge
			);
		startService(intent);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String title;

		title = getString(R.string.Radio68991_activity_title);
		return title;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * True when urlString is non-null and differs from the last stream that failed; a null URL
	 * gives false. onPrepareDialog uses it to skip a new stream-info request for the stream that
	 * just failed.
	 */
	private boolean isNewBadHtml(String urlString)
	{
		boolean isNew;

		isNew = false;
		if ((urlString != null) && (!urlString.equals(lastBadHtml)))
		{
			isNew = true;
		}
		return isNew;
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * These static switches return fixed values (seek off, time display on, now-playing text on,
	 * cache off, repeat OFF), so code branching on them always takes the same path.
	 */
	private static boolean isSeekEnabled()
	{
		return false;
	}

	private static boolean isTimeDisplayEnabled()
	{
		return true;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isCacheEnabled()
	{
		return false;
	}

	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * False without a bound cache service or with an empty name; otherwise it checks the disk at
	 * the path the cache service maps the name to.
	 */
	private boolean cachedFileExists(String file)
	{
		return (cacheService != null) && (file != null) && (file.length() > 0) && new File(cacheService.getCachedPath(file)).exists();
	}

	/**
	 * Blinking uses the shared blinkTimer; the Paused state and paused service connections start
	 * it.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Stops the timer and forces the label visible so it cannot stay hidden in the off phase. It
	 * does nothing while the time view is not bound.
	 */
	private void stopBlinking()
	{
		if ((blinkTimer != null) && (timeCurrentView != null))
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * seekBar is looked up lazily because onStop drops the reference; the time text is reset even
	 * when the layout has no seek bar.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * The shuffle mode comes from the first source that has one: the "PLAYLIST_MODE" preference,
	 * then the current playlist, then the service, then SEQUENTIAL. Enum valueOf throws on a
	 * stored name that no longer matches a constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode;
		String stored;

		stored = getPrefs().getString("PLAYLIST_MODE", null);
		mode = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Writes the first fully visible row (NO_POSITION becomes 0), the playlist state and the
	 * current index to activity-private preferences. layout() reads "listIndex" back to restore
	 * the scroll. These are a different store from getPrefs().
	 */
	private void savePlaybackState()
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (layoutManager != null)
		{
			int listIndex;

			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service's list isSamePlaylist with ours, whether it is playing, paused or
	 * stopped; false if either side is missing.
	 */
	private boolean isServicePlayingThisPlaylist()
	{
		boolean thisPlaylist;

		thisPlaylist = false;
		if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
		{
			thisPlaylist = true;
		}
		return thisPlaylist;
	}

	/**
	 * Before Android M (API 23) apps need no runtime grant to write system settings, so it reports
	 * true there.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed;

		allowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	/**
	 * A missing telephony service counts as available. A device that reports PHONE_TYPE_NONE
	 * counts as having no phone, which hides and blocks the ringtone option.
	 */
	private boolean isPhoneAvailable()
	{
		Object obj;
		TelephonyManager tm;
		boolean available;

		available = true;
		obj = getSystemService(Context.TELEPHONY_SERVICE);
		if (obj != null)
		{
			tm = (TelephonyManager)obj;
			available = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return available;
	}

	/**
	 * Expands the refresh action view as a busy indicator. If the menu has not been created yet,
	 * it sets progressPending so onCreateOptionsMenu can do it later.
	 */
	private void updateRefreshMenuItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * statusText is stored even when no title view is found, so it is saved in onSaveInstanceState
	 * and compared against no_track by the receiver.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	private void stopProgressUpdates()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Creates the adapter on first use, or hands it the current playlist, and scrolls to the saved
	 * "listIndex". Then it runs any pending auto-play. It plays only when the service is stopped,
	 * or paused on a different list, so a track paused on this list is not restarted.
	 */
	private void layout()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68991));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences pref;

		pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null)
		{
			int scrollPosition = pref.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(scrollPosition);
			}
		}
		if ((playlist != null) && (audioService != null))
		{
			// For example, with autoPlayTrack 2 and the service paused on this same list, nothing
			// plays and autoPlayTrack still drops to -1.
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With nothing to auto-play the method returns here, before pendingAutoPlay is
				// touched.
				if (!pendingAutoPlay)
				{
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Brings the title, time and buttons up to date from the service. It acts only when the
	 * service holds this playlist.
	 */
	private void updateUiFromService()
	{
		if (audioService != null)
		{
			if (isServicePlayingThisPlaylist())
			{
				if (audioService.hasTrack())
				{
					int pos;
					String text;

					// The title is taken from the service only while trackTitleView is null;
					// playTrack nulls it for that reason, so that a new track refreshes the title.
					if (trackTitleView == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}
					pos = audioService.getPosition();
					if (pos != -1)
					{
						text = TimeFormatter.format(pos);
					}
					else
					{
						text = "0:00";
					}
					setTimeText(text);
					if (audioService.isPlaying())
					{
						// Removing before posting keeps a single progressUpdater loop pending even
						// when this runs repeatedly.
						if (timeCurrentView != null)
						{
							timeCurrentView.removeCallbacks(progressUpdater);
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				else
				{
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * A suggestedColor of -1 asks for the toolbar theme's primary colour. If the theme attribute
	 * is missing, toolbarColor keeps its previous value. The tint is derived from the theme's
	 * accent for that colour. toolbarColor is applied to the play, pause and stop icons and to
	 * both text labels.
	 */
	private void applyToolbarColors(int suggestedColor)
	{
		int color;
		int toolbarTheme;
		ImageView control;
		TextView text;

		color = suggestedColor;
		if (color == -1)
		{
			toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				toolbarColor = color;
			}
		}
		else
		{
			toolbarColor = color;
		}
		toolbarTintColor = toolbarColor;
		toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), toolbarColor);
		}
		control = findViewById(R.id.play);
		if (control != null)
		{
			control.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		control = findViewById(R.id.pause);
		if (control != null)
		{
			control.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		text = findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(toolbarColor);
		}

		text = findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(toolbarColor);
		}

		control = findViewById(R.id.stop);
		if (control != null)
		{
			control.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException, so callers must pass TYPE_ALARM, TYPE_NOTIFICATION or
	 * TYPE_RINGTONE.
	 */
	private String getRingtoneTypeName(int type)
	{
		String reason;

		reason = null;
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			{
				reason = getString(R.string.alarm_sound);
				break;
			}
		case RingtoneManager.TYPE_NOTIFICATION:
			{
				reason = getString(R.string.notification_sound);
				break;
			}
		case RingtoneManager.TYPE_RINGTONE:
			{
				reason = getString(R.string.ringtone);
				break;
			}
		default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return reason;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not a live stream and, for ringtones, that a phone is present.
	 * The first failed check shows a toast. When all pass, the track, its folder and the type go
	 * to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsRingtone(int selectedIndex, int ringtoneType)
	{
		AudioItem track;
		String state;

		state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else
		{
			if (playlist != null)
			{
				track = null;
				if (playlist.isValidIndex(selectedIndex))
				{
					track = playlist.getItem(selectedIndex);
				}
				if (track != null)
				{
					if (track.type.isLiveStream())
					{
						int resId;

						resId = R.string.unable_to_set_live_stream;
						String msg;
						msg = getString(resId, getRingtoneTypeName(ringtoneType));
						Toast.makeText(Radio68991.this, msg, Toast.LENGTH_LONG).show();
					}
					else if ((!isPhoneAvailable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent;

						intent = new Intent(Radio68991.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio68991.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sets the playlist's current index first, so the list handed to the service already points at
	 * the chosen track, then sends a play intent carrying that index. It needs the adapter to
	 * return an item and a service reference. If the service is not bound yet, the same intent is
	 * used to bind, and onServiceConnected refreshes the UI.
	 */
	private void playTrack(int position)
	{
		AudioListAdapter adapter;
		AudioItem item;
		Intent intent;

		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		adapter = (AudioListAdapter)recyclerView.getAdapter();
		item = null;
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(position);
		}
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the cached title view makes updateUiFromService take the new track's
			// now-playing text.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateUiFromService();
			}
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, since they may be
	 * separate objects, and persists it under "PLAYLIST_MODE" for getPlaylistMode. A null or empty
	 * message shows no toast.
	 */
	private void changeShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		Playlist service;

		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		service = null;
		if (audioService != null)
		{
			service = audioService.getPlaylist();
		}
		if (service != null)
		{
			service.shuffleMode = mode;
		}
		prefs = getPrefs();
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and the local list and stores it under "REPEAT_MODE" in
	 * the shared preferences; the toast follows the same empty-message rule as changeShuffleMode.
	 */
	private void changeRepeatMode(Playlist.RepeatMode mode, String message)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		prefs = getPrefs();
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Clears the pending loader state straight away, then posts the UI work to the main-thread
	 * handler, because callbacks may arrive from a loader. The posted step removes progress dialog
	 * 3, fills the trackInfo fields and shows dialog 2.
	 */
	private void showTrackInfo(AudioItem track, TrackMetadata2 metadata)
	{
		currentInfoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			final AudioItem item = track;
			final TrackMetadata2 metadataItem = metadata;

			handler.post(
				new Runnable()
				{
					@Override
					public final void run()
					{
						String shoutcastText;
						String trackDetail;
						String separator;

						removeDialog(3);
						// The empty-stream-info sentinel is compared by identity, and matching it
						// gives a title-only dialog with no listener section.
						if ((metadataItem != null) && (metadataItem != TrackMetadata2.getEmptyStreamInfo()))
						{
							separator = System.getProperty("line.separator");
							trackDetail = item.title;
							// For example, title "Station" and song "Tune" give "Station", two
							// line separators, then "Tune".
							if (metadataItem.getSongTitle().length() > 0)
							{
								trackDetail += separator + separator + metadataItem.getSongTitle();
							}
							trackInfoTitle = trackDetail;
							shoutcastText = "";
							shoutcastText += getString(metadataItem.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
							shoutcastText += separator;
							shoutcastText +=
								getString
									(
									R.string.metadata_current_listeners,
									metadataItem.currentListeners,
									metadataItem.uniqueListeners
									);
							shoutcastText += separator;
							shoutcastText += getString(R.string.metadata_peak_listeners, metadataItem.peakListeners);
							shoutcastText += separator;
							shoutcastText +=
								getString
									(
									R.string.metadata_max_listeners,
									metadataItem.maxListeners
									);
							shoutcastText += separator;
							shoutcastText +=
								getString
									(
									R.string.metadata_bitrate,
									metadataItem.bitrate
									);
						}
						else
						{
							trackInfoTitle = item.title;
							shoutcastText = "";
						}
						trackInfoShoutcast = shoutcastText;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						Analytics.trackEvent
							(
							"Radio",
							"Show Track Info",
							isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"
							);
					}
				}
			);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog
		(
		String message,
		DialogInterface.OnClickListener buttonListener,
		DialogInterface.OnCancelListener cancelListener
		)
	{
		AlertDialog.Builder builder;
		AlertDialog dialog;

		builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok_button, buttonListener);
		builder.setNegativeButton(R.string.cancel_button, buttonListener);
		builder.setOnCancelListener(cancelListener);
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Pause shows only when playing is true and the service holds this playlist; in every other
	 * case play shows instead.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean thisPlaylist;

		thisPlaylist = playing && isServicePlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (thisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (thisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the pending pair, then offers to open the system write-settings screen for this
	 * package. It returns through onActivityResult with request code 50, which continues to the
	 * storage check. Declining or cancelling clears the pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int track)
	{
		String msg;

		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = track;
		msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg,
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent;
							Uri uri;

							intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							uri = Uri.parse("package:com.mivorio.dev396765.app378077");
							intent.setData(uri);
							// Start a new activity, and come back here with
							// onActivityResult() and check permission state.
							startActivityForResult(intent, 50);
							break;
						}
					default:
						{
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						}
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
			}
		);
	}

	// Modifies playlist to sync with the service.
	private static void syncPlaylistWithService(Radio68991 activity, Playlist newList)
	{
		// Hands newList to the service and carries over the service's position and playback state
		// when the service already holds an equivalent list. The receiver sets activity.playlist =
		// newList before calling, so matches below compares the service list with newList
		// itself. If the service list neither matches nor isSamePlaylist newList, the method
		// returns early and the service keeps its own list.
		if ((activity.audioService != null) && (newList != null))
		{
			Playlist serviceList;

			serviceList = activity.audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				if (!serviceList.matches(activity.playlist))
				{
					if (!serviceList.isSamePlaylist(newList))
					{
						return;
					}
					AudioItem currentTrack;
					int currentIndex;

					// If the service's index does not point at its current item, that item is
					// looked up in newList, first by identity and then by URI; -1 means it was not
					// found.
					currentIndex = serviceList.getCurrentIndex();
					if ((currentIndex == -1) ||
						(
							!AudioItem.areSame
								(
								serviceList.getItem(currentIndex),
								activity.audioService.getCurrentItem()
								)
						))
					{
						currentTrack = activity.audioService.getCurrentItem();
						if (currentTrack != null)
						{
							currentIndex = newList.indexOf(currentTrack);
							if (currentIndex == -1)
							{
								currentIndex = newList.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An invalid index, such as -1, leaves newList's own current index unchanged.
					if (newList.isValidIndex(currentIndex))
					{
						newList.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied from the service even when the lists already match,
				// so the rows reflect what the service is doing.
				newList.playbackState = activity.audioService.getPlaybackState();
			}
			activity.audioService.setPlaylist(newList);
			activity.audioService.playerType = 3;
		}
	}

	/**
	 * Callback for local and remote metadata loads. It holds the activity weakly, so a late result
	 * after destruction does nothing. A null metadata gives empty artist, album and year fields.
	 */
	public static class MetadataInfoListener implements MetadataCallback
	{
		WeakReference<Radio68991> activityRef;
		AudioItem track;

		MetadataInfoListener(Radio68991 activity, AudioItem track)
		{
			activityRef = new WeakReference<Radio68991>(activity);
			this.track = track;
		}

		@Override
		public void onMetadata(TrackMetadata metadata)
		{
			Radio68991 activity;

			activity = activityRef.get();
			if (activity != null)
			{
				activity.currentInfoTask = null;
				activity.pendingTrack = null;
				activity.removeDialog(3);
				activity.trackInfoTitle = track.title;
				activity.trackInfoArtist = metadata != null ? metadata.artist : "";
				activity.trackInfoAlbum = metadata != null ? metadata.album : "";
				activity.trackInfoYear = metadata != null ? metadata.year : "";
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = track.description;
				activity.trackInfoScrollY = 0;
				activity.showingTrackInfo = true;
				activity.showDialog(2);
				Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
			}
		}
	}

	/**
	 * Posted when an asset track's file cannot be opened; it shows a title-only dialog through the
	 * empty-stream-info sentinel.
	 */
	public static class IoErrorRunnable implements Runnable
	{
		WeakReference<Radio68991> activityRef;
		AudioItem track;

		IoErrorRunnable(Radio68991 activity, AudioItem track)
		{
			this.activityRef = new WeakReference<Radio68991>(activity);
			this.track = track;
		}

		@Override
		public void run()
		{
			Radio68991 activity;

			activity = activityRef.get();
			if (activity != null)
			{
				activity.showTrackInfo(track, TrackMetadata2.getEmptyStreamInfo());
			}
		}
	}

	/**
	 * Posted when dialog 3 opens without a pending track; it dismisses the progress dialog.
	 */
	public static class NoTrackRunnable implements Runnable
	{
		WeakReference<Radio68991> activityRef;

		NoTrackRunnable(Radio68991 activity)
		{
			this.activityRef = new WeakReference<Radio68991>(activity);
		}

		@Override
		public void run()
		{
			Radio68991 activity;

			activity = activityRef.get();
			if (activity != null)
			{
				activity.removeDialog(3);
			}
		}
	}

	/**
	 * Receives stream info for live tracks through a weak activity reference. onLoaded shows the
	 * info. onError records the URL only for HTTP and bad-HTML errors, which isNewBadHtml later
	 * checks.
	 */
	public static class StreamInfoListener implements StreamInfoTask.LoadListener
	{
		WeakReference<Radio68991> activityRef;
		AudioItem track;

		StreamInfoListener(Radio68991 activity, AudioItem track)
		{
			this.activityRef = new WeakReference<Radio68991>(activity);
			this.track = track;
		}

		@Override
		public void onLoaded(TrackMetadata2 info)
		{
			Radio68991 activity;

			activity = activityRef.get();
			if (activity != null)
			{
				activity.showTrackInfo(track, info);
			}
		}

		@Override
		public void onError(String url, int code)
		{
			Radio68991 activity = activityRef.get();
			if (activity != null && (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML))
			{
				activity.lastBadHtml = url;
			}
		}
	}

	/**
	 * Handles the service's local broadcasts, ignoring them all unless the service holds this
	 * playlist. After every state change the adapter is notified so each row can redraw its
	 * playing indicator.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;

			action = intent.getAction();
			if (isServicePlayingThisPlaylist())
			{
				if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action))
				{
					AudioService.PlaybackState state;
					String text;
					String stateString;

					stateString = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
					intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
					state = AudioService.PlaybackState.valueOf(stateString);
					switch (state)
					{
					case Paused:
						{
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						}
					case Playing:
						{
							isSeekEnabled();
							isTimeDisplayEnabled();
							updateUiFromService();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}
					// Stopping clears the title unless it already shows the no_track text.
					case Stopped:
						{
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							{
								setTitleText("");
							}
							break;
						}
					case Preparing:
						{
							if (audioService != null)
							{
								String title;

								title = audioService.getNowPlayingText();
								setTitleText(title);
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							text = "0:00";
							setTimeText(text);
							break;
						}
					default:
						break;
					}
					RecyclerView.Adapter adapter;

					adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action))
				{
					int pos;
					String text;

					if (seekBar != null)
					{
						pos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						text = formatTime(pos);
						setTimeText(text);
					}
					else
					{
						isTimeDisplayEnabled();
						pos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
						text = formatTime(pos);
						setTimeText(text);
					}
				}
				else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String display;

					isNowPlayingTextEnabled();
					display = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
					if ((display == null) || (display.length() == 0))
					{
						display = getString(R.string.no_track);
					}
					else
					{
						if
							(
							(audioService != null) &&
								(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							)
						{
							String value;
							boolean hasStatusText;

							hasStatusText = false;
							if (statusText != null)
							{
								value = getString(R.string.no_track);
								if (!statusText.equals(value))
								{
									hasStatusText = true;
								}
							}
							if (hasStatusText)
							{
								display = "";
							}
						}
					}
					setTitleText(display);
				}
				else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action))
				{
					String msg;

					msg = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
					if (msg != null)
					{
						setTitleText(msg);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. serviceNeedsUpdate is worked out against the old
	 * playlist, before it is replaced: the service gets the new list if it had none or held the
	 * old one. A loaded list is installed with the current repeat and shuffle modes, synced, laid
	 * out and saved. An expanded list skips the save and ends the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;

			action = intent.getAction();
			if ("com.mivorio.dev396765.app378077.Radio68991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist newList;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				boolean serviceNeedsUpdate;

				serviceNeedsUpdate = false;
				if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))))
				{
					serviceNeedsUpdate = true;
				}

				repeatMode = getRepeatMode();
				shuffleMode = getPlaylistMode();
				newList = Radio68991_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(Radio68991.this, playlist);
					layout();
					savePlaylist();
					if (serviceNeedsUpdate)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekEnabled();
					isTimeDisplayEnabled();
					updateUiFromService();
					if
						(
						(audioService != null) &&
							isServicePlayingThisPlaylist() &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						)
					{
						startBlinking();
					}
					isCacheEnabled();
				}
			}
			else if ("com.mivorio.dev396765.app378077.Radio68991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so the playlist is rebuilt by expanding the
				// resource arrays.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev396765.app378077.Radio68991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist newList;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;

				boolean serviceNeedsUpdate;

				serviceNeedsUpdate = false;
				if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))))
				{
					serviceNeedsUpdate = true;
				}

				repeatMode = getRepeatMode();
				shuffleMode = getPlaylistMode();
				newList = Radio68991_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(Radio68991.this, playlist);
					layout();
					if (serviceNeedsUpdate)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				stopProgressUpdates();
			}
			else if ("com.mivorio.dev396765.app378077.Radio68991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app378077.Radio68991.PlaylistManager.broadcast.ERROR".equals(action))
			{
				PlaylistStatus status;
				String value;

				value = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
				if (value != null)
				{
					status = PlaylistStatus.valueOf(value);
					switch (status)
					{
					// A failed expansion ends the refresh indicator; other error statuses change
					// nothing here.
					case ERROR_EXPANDING:
						{
							stopProgressUpdates();
							break;
						}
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
			String action;

			action = intent.getAction();
			if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Publishes a freshly built playlist, with the same id and modes as the one onCreate builds,
	 * as the manager's current list. It then asks the manager to expand the four resource arrays
	 * into it and save afterwards, and shows the refresh progress. Completion arrives as
	 * PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void refreshPlaylist()
	{
		Playlist.PlaylistBuilder builder;
		Intent intent;

		intent = new Intent
			(
			"com.mivorio.dev396765.app378077.Radio68991.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio68991_PlaylistManager.class
			);
		builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio68991/radio_playlist_378077_396765_68991";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio68991_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra
			(
			"com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio68991_track_files
			);
		intent.putExtra
			(
			"com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio68991_track_titles
			);
		intent.putExtra
			(
			"com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio68991_track_descriptions
			);
		intent.putExtra
			(
			"com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio68991_track_types
			);
		intent.putExtra
			(
			"com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
			"Radio68991_playlist.json"
			);
		intent.putExtra
			(
			"com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
			);
		startService(intent);
		updateRefreshMenuItem();
	}

	/**
	 * The SAVE intent carries only the file name, so the list to save is handed over through the
	 * manager's static current-playlist slot before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent;

		intent = new Intent
			(
			"com.mivorio.dev396765.app378077.Radio68991.PlaylistManager.action.SAVE",
			null,
			this,
			Radio68991_PlaylistManager.class
			);
		intent.putExtra
			(
			"com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
			"Radio68991_playlist.json"
			);
		Radio68991_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Named preference file holding the shuffle and repeat modes, separate from the
	 * activity-private store used by savePlaybackState.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs;

		prefs = getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Reconciles cache records with the files on disk and with the service state on a background
	 * thread. A cached flag without a file is cleared. A DOWNLOADED record becomes cached or NONE
	 * depending on its file. QUEUED records are queued when downloads are allowed, and a PLAYING
	 * or STREAMING record that is no longer current becomes STOPPED. The result tells
	 * onPostExecute whether to refresh the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio68991 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean shouldNotifyDataChanged;
			shouldNotifyDataChanged = false;
			Playlist list = activity.playlist;
			AudioService currentService = activity.audioService;
			if ((list != null) && (activity.cacheService != null))
			{
				boolean hasCache;
				boolean downloadAllowed;
				String storageState = Environment.getExternalStorageState();
				// A read-only mount still counts, since the task only checks that files exist.
				hasCache = Environment.MEDIA_MOUNTED.equals(storageState)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				downloadAllowed = NetworkState.isDownloadAllowed();
				if (currentService != null)
				{
					boolean isService;
					AudioItem currentTrack;
					int count;
					isService = list.isSamePlaylist(currentService.getPlaylist());
					if (isService)
					{
						currentTrack = currentService.getCurrentItem();
					}
					else
					{
						// Off-playlist, the comparison target is an empty item instead of null, so
						// isSameAs always has an object to compare.
						currentTrack = AudioItem.empty();
					}
					count = list.size();
					// isCancelled is checked on every item, so cancel(true) from onStop ends the
					// loop early.
					for (int i = 0; (i < count) && (!this.isCancelled()); i++)
					{
						AudioItem track = list.getItem(i);
						if (track != null)
						{
							String remoteFile = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentTrack);
							if (activity.cacheService.hasItem(remoteFile))
							{
								CacheItem item = activity.cacheService.getCacheItem(remoteFile);
								if (item.cached)
								{
									if (!(hasCache && activity.cachedFileExists(item.fileName)))
									{
										// Local links that have no file are invalid.
										activity.cacheService.setItemCached(remoteFile, false);
										shouldNotifyDataChanged = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (hasCache && activity.cachedFileExists(item.fileName))
										// Stream has an associated local file.
									{
										activity.cacheService.setItemCached(remoteFile, true);
									}
									else
									{
										activity.cacheService.setItemStatus(remoteFile, CacheItem.CacheState.NONE);
									}
									shouldNotifyDataChanged = true;
								}
								// cs comes from the CacheItem fetched at the top of this
								// iteration, not from a fresh lookup after the status changes
								// above.
								CacheItem.CacheState cs = item.state;
								if (downloadAllowed && (cs == CacheItem.CacheState.QUEUED))
								{
									if (track.isDownloadable() && (!track.type.isLiveStream()))
										// Queued item can be downloaded now.
									{
										activity.cacheService.queueDownload(track.uri);
									}
								}
								else if
									(
									(
										(cs == CacheItem.CacheState.PLAYING) ||
											(cs == CacheItem.CacheState.STREAMING)
									) &&
										(
											(!isService) ||
												(!isCurrentTrack)
										)
									)
									// Was playing but isn't any longer.
								{
									activity.cacheService.setItemStatus(remoteFile, CacheItem.CacheState.STOPPED);
									shouldNotifyDataChanged = true;
								}
							}
							if (isService && isCurrentTrack)
							{
								// Update now playing item.
								CacheItem.CacheState state;
								AudioCacheService service;

								if (currentService.isPlaying())
								{
									if (currentService.isStreaming())
									{
										service = activity.cacheService;
										state = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.cacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// A current track that is neither playing nor paused keeps its
									// record, and the loop moves to the next item.
									if (!currentService.isPaused())
									{
										continue;
									}
									service = activity.cacheService;
									state = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(remoteFile, state);
								shouldNotifyDataChanged = true;
							}
						}
					}
				}
				else
				{
					// AudioService is missing.
					int count;
					count = list.size();
					for (int i = 0; (i < count) && (!this.isCancelled()); i++)
					{
						AudioItem track = list.getItem(i);
						if (track != null)
						{
							String remoteFile = track.uri;

							if (activity.cacheService.hasItem(remoteFile))
							{
								CacheItem item = activity.cacheService.getCacheItem(remoteFile);
								if (item.cached)
								{
									if (hasCache && activity.cachedFileExists(item.fileName))
									{
										continue;
									}
									// Local links that have no file are invalid.
									activity.cacheService.setItemCached(remoteFile, false);
								}
								else
								{
									if (item.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (hasCache && activity.cachedFileExists(item.fileName))
										// Stream has an associated local file.
									{
										activity.cacheService.setItemCached(remoteFile, true);
									}
									else
									{
										activity.cacheService.setItemStatus(remoteFile, CacheItem.CacheState.NONE);
									}
								}
								shouldNotifyDataChanged = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
			}
			return shouldNotifyDataChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread; a cancelled task or an unchanged cache leaves the list alone.
		 */
		@Override
		protected final void onPostExecute(Boolean shouldNotifyDataChanged)
		{
			if ((!this.isCancelled()) && (shouldNotifyDataChanged))
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter;
					adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Reuses a single Toast, so quick successive messages replace each other instead of queuing
	 * up.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Return from the write-settings screen. If the grant is now present and a request is
		// pending, the storage-permission step runs next; otherwise the pending pair is dropped.
		case 50:
			{
				if (canWriteSettings())
				{
					if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1))
					{
						checkPermissionThenSetRingtone(pendingPermissionRequest, pendingPermissionTrack);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}
		default:
			{
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play resumes at the playlist's current index (0 with no playlist) with player type 3. Pause
	 * and stop go to the service. Previous and next go to the service when it holds this list;
	 * otherwise they move the local index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent
						(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
						);
					int index = 0;
					if (playlist != null)
					{
						index = playlist.getCurrentIndex();
					}
					intent.putExtra
						(
						"com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
						index
						);
					intent.putExtra
						(
						"com.mivorio.dev396765.app378077.extra.PLAYER_TYPE",
						3
						);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio68991");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent
						(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
						);
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent
						(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
						);
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isServicePlayingThisPlaylist())
				{
					Intent intent = new Intent
						(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()
						);
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isServicePlayingThisPlaylist())
				{
					Intent intent = new Intent
						(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()
						);
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					changeShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					changeShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing list or
				// mode counts as OFF.
				switch (((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
				case OFF:
					{
						changeRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
				case ONE_TRACK:
					{
						changeRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
				case ALL_TRACKS:
					{
						changeRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				default:
					break;
				}
			}
		}
	}

	/**
	 * Inflates the radio controls into their stub, wires the buttons, sets up the list and
	 * restores the saved dialog and status fields. It then decides where the playlist comes from.
	 * While the manager is idle, an expandable list is loaded from the saved file and any other
	 * list is built straight from resources. While the manager is busy, the activity waits for its
	 * broadcast and shows progress if it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Display display;
		WindowManager windowMgr;
		boolean haveInfoTrack = false;
		Intent intent;

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio68991_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null)
		{
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null)
		{
			this.stopButton = this.findViewById(R.id.stop);
		}
		if (this.stopButton != null)
		{
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (appNameResId == -1)
		{
			// Need to look up.
			appNameResId = AppInfo.getAppNameResId(this);
		}

		if (savedInstanceState != null)
		{
			// A dialog that was showing or loading when the activity was torn down makes
			// haveInfoTrack true, which turns the playlist max age to 0 below.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			haveInfoTrack = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
			{
				haveInfoTrack = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra
				(
				"AutoPlayTrack",
				-1
				);
			intent.getBooleanExtra
				(
				"fromNotification",
				false
				);
		}
		pendingAutoPlay = false;

		if (!Radio68991_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
				Playlist.isExpandable
					(
					this,
					R.array.Radio68991_track_types,
					R.array.Radio68991_track_files
					);
			if (playlistExpandable)
			{
				long maxAge;

				refreshNeeded = true;
				// One day in milliseconds: 24*60*60*1000 = 86,400,000.
				maxAge = 24 * 60 * 60 * 1000;
				if ((showingTrackInfo) || (haveInfoTrack))
				{
					maxAge = 0;
				}
				startPlaylistLoad(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder;

				builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio68991/radio_playlist_378077_396765_68991";
				builder = builder.fromResources(this, R.array.Radio68991_track_files, R.array.Radio68991_track_titles, R.array.Radio68991_track_descriptions, R.array.Radio68991_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				layout();
			}
		}
		else
		{
			// On recreation the restored flags are kept; on a first start with the manager busy
			// they are recomputed from the resources.
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable
						(
						this,
						R.array.Radio68991_track_types,
						R.array.Radio68991_track_files
						);
				refreshNeeded = playlistExpandable;
			}
			if (Radio68991_PlaylistManager.isExpanding(this))
			{
				updateRefreshMenuItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
		windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		display = windowMgr.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog; cancelling it cancels the loader and removes
	 * the dialog, so the next showDialog(3) builds a fresh one and reruns onPrepareDialog. Dialog
	 * 2 inflates the track info view and keeps it in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState. OK or cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 3:
			{
				ProgressDialog m = new ProgressDialog(this);
				m.setMessage(getString(R.string.getting_track_info));
				m.setIndeterminate(true);
				m.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							if (currentInfoTask != null)
							{
								currentInfoTask.cancel(true);
								currentInfoTask = null;
								pendingTrack = null;
								removeDialog(3);
							}
						}
					});
				dialog = m;
				break;
			}
		case 2:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView)
					.setPositiveButton
						(
						R.string.ok_button,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int id)
							{
								showingTrackInfo = false;
							}
						}
						)
					.setOnCancelListener
						(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
						);
				dialog = builder.create();
				break;
			}
		default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * Share is forced into the action bar while showShareAction holds. Refresh stays only when
	 * refreshNeeded, and a progress indicator requested before the menu existed is applied now
	 * that the item does.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem shareItem;
		if (showShareAction)
		{
			shareItem = menu.findItem(R.id.share);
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
		{
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				updateRefreshMenuItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The group id selects the action and the item id carries the playlist index, as added in
		// onCreateTrackMenu. An item id of -1 goes to the superclass.
		boolean processed = true;
		Intent intent = null;

		int itemID = item.getItemId();
		if (itemID != -1)
		{
			switch (item.getGroupId())
			{
			case 1:
				{
					// Groups 1 to 3 need the write-settings grant before the storage-permission
					// step; without it the settings screen is offered first.
					if (allowRingtone)
					{
						if (canWriteSettings())
						{
							checkPermissionThenSetRingtone(1, itemID);
						}
						else
						{
							requestWriteSettingsPermission(1, itemID);
						}
					}
					break;
				}
			case 2:
				{
					if (allowNotificationSound)
					{
						if (canWriteSettings())
						{
							checkPermissionThenSetRingtone(2, itemID);
						}
						else
						{
							requestWriteSettingsPermission(2, itemID);
						}
					}
					break;
				}
			case 3:
				{
					if (allowAlarmSound)
					{
						if (canWriteSettings())
						{
							checkPermissionThenSetRingtone(3, itemID);
						}
						else
						{
							requestWriteSettingsPermission(3, itemID);
						}
					}
					break;
				}
			case 4:
				{
					if (allowShare)
					{
						if (playlist != null)
						{
							AudioItem audio =
								playlist.getItem(itemID);
							if (audio != null)
							{
								String msg = describeNowPlaying(audio);
								// An empty description falls back to a "listening to" line with
								// the app name.
								if (msg.length() == 0)
								{
									msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
			case 6:
				{
					if (playlist != null)
					{
						AudioItem audio = playlist.getItem(itemID);
						if (audio != null)
						{
							// The track info flow stores the track and opens dialog 3;
							// onPrepareDialog starts the right loader for it.
							audio.type.isLiveStream();
							pendingTrack = audio;
							showDialog(3);
						}
					}
					break;
				}
			case 11:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemID);
						if (track != null)
						{
							if (track.isDownloadable() && (!track.type.isLiveStream()))
							{
								// Download-then-play builds a play intent for AudioService
								// carrying the track index, playlist id, manager prefix and title.
								// It also carries a PendingIntent that reloads the playlist file.
								// The play intent is itself wrapped in a PendingIntent and handed
								// to the cache service, or sent with a DOWNLOAD intent when the
								// service is not bound. Each PendingIntent gets a new IdGenerator
								// code so the two do not match and replace each other.
								int requestCode = IdGenerator.next();

								PendingIntent autoPlayIntent = null;

								String trackTitle;
								Intent playIntent;
								Playlist list;
								list = playlist;
								trackTitle = track.title;
								playIntent =
									new Intent
										(
										"com.mivorio.dev396765.app378077.audio.action.PLAY",
										null,
										this,
										AudioService.class
										);
								playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", itemID);
								playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
								if (list != null)
								{
									playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", list.id);
								}
								String prefix = Radio68991_PlaylistManager.getPrefsName();
								playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", prefix);
								if ((trackTitle != null) && (!trackTitle.isEmpty()))
								{
									playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", trackTitle);
								}

								// Arrange for the file to load when this intent is sent.
								Intent loadIntent =
									Radio68991_PlaylistManager.createLoadIntent
										(
										this,
										"Radio68991_playlist.json"
										);
								PendingIntent pendingLoadIntent =
									PendingIntent.getService
										(
										this,
										IdGenerator.next(),
										loadIntent,
										0
										);
								playIntent.putExtra
									(
									"com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
									pendingLoadIntent
									);
								autoPlayIntent =
									PendingIntent.getService
										(
										this,
										requestCode,
										playIntent,
										0
										);
								if (autoPlayIntent != null)
								{
									if (cacheService != null)
									{
										cacheService.download(track.uri, false, true, autoPlayIntent);
									}
									else
									{
										String downloadUri = track.uri;
										Intent dlIntent =
											new Intent
												(
												"com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class
												);
										dlIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", downloadUri);
										dlIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
										dlIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(dlIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
									Analytics.trackEvent("Radio", "Play", "Radio68991");
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}
			case 12:
				{
					if (playlist == null)
					{
						break;
					}
					// Queuing applies only to downloadable tracks that are not live streams;
					// without a bound cache service the DOWNLOAD intent is sent with autoplay off.
					AudioItem track = playlist.getItem(itemID);
					if ((track == null) || (!track.isDownloadable()) || (track.type.isLiveStream()))
					{
						break;
					}
					if (cacheService != null)
					{
						cacheService.queueDownload(track.uri);
					}
					else
					{

						String downloadUri = track.uri;
						Intent dlIntent =
							new Intent
								(
								"com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
								);
						dlIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", downloadUri);
						dlIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
						startService(dlIntent);
					}
					break;
				}
			case 13:
				{
					if ((playlist == null) || (cacheService == null))
					{
						break;
					}
					AudioItem track = playlist.getItem(itemID);
					if (track == null)
					{
						break;
					}
					cacheService.cancelDownload(track.uri);
					break;
				}
			case 14:
			case 15:
				{
					playTrack(itemID);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio68991");
					break;
				}
			case 16:
				{
					// Pause and stop (groups 16 and 17) act only when the chosen row is the
					// service's current item on this playlist.
					boolean isServiceItem = false;
					if ((audioService != null) &&
						(playlist != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(itemID)))
					{
						isServiceItem = true;
					}
					if (isServiceItem)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent
							(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
							);
						startService(intent);
					}
					break;
				}
			case 17:
				{
					boolean isServiceItem = false;
					if ((audioService != null) &&
						(playlist != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(itemID)))
					{
						isServiceItem = true;
					}
					if (isServiceItem)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent
							(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
							);
						startService(intent);
					}
					break;
				}
			case 18:
				{
					// Releases the player if the row is the current service item, and resets the
					// row's saved progress to 0 either way when a cache service is bound.
					boolean isServiceItem = false;
					if ((audioService != null) &&
						(playlist != null))
					{
						if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
							(playlist.isCurrentIndex(itemID)))
						{
							isServiceItem = true;
						}
						if (isServiceItem)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.releasePlayer();
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(itemID), 0);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(itemID), 0);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
			case 19:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemID);
						if (track != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCached(track.uri);
							}
							else
							{
								Intent delIntent =
									new Intent
										(
										"com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
										);
								delIntent.putExtra
									(
									"com.mivorio.dev396765.app378077.extra.FROM_URI",
									track.uri
									);
								startService(delIntent);
							}
						}
					}
					break;
				}
			default:
				{
					processed = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running info loader and drops the service reference before the superclass
		// tears down.
		if (currentInfoTask != null)
		{
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = true;
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
		// Shuffle items set processed to false, so the superclass also sees the selection after
		// the mode changes.
		case R.id.shuffle_mode_on:
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				changeShuffleMode(shuffleMode, null);
				processed = false;
				break;
			}
		case R.id.shuffle_mode_off:
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				changeShuffleMode(shuffleMode, null);
				processed = false;
				break;
			}
		case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					changeRepeatMode(repeatMode, null);
				}
				else
				{
					processed = false;
				}
				break;
			}
		case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					changeRepeatMode(repeatMode, null);
				}
				else
				{
					processed = false;
				}
				break;
			}
		case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					changeRepeatMode(repeatMode, null);
				}
				else
				{
					processed = false;
				}
				break;
			}
		case R.id.share:
			{
				Intent intent = null;
				String status = "";
				// Share text prefers the service's now-playing text, skipping no_track, plus the
				// URI for remote items. Failing that it uses describeNowPlaying on the local
				// current item, and as a last resort a line naming the app.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String trackName =
						audioService.getNowPlayingText();
					if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track))))
					{
						status = getString(R.string.listening_to, trackName);
					}
					AudioItem audio =
						audioService.getCurrentItem();
					if ((audio != null) && (audio.isRemote()))
					{
						if (status.length() > 0)
						{
							status += " ";
						}
						status += audio.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem audio =
						playlist.getCurrentItem();
					status = describeNowPlaying(audio);
				}
				if (status.length() == 0)
				{
					status = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
				startActivity(intent);
				break;
			}
		case R.id.refresh:
			{
				// The scroll and playback state are saved before the list is re-expanded, so
				// layout() can scroll back to the same rows.
				savePlaybackState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio68991");
				Analytics.trackEvent("Radio", "Refresh", null);
				break;
			}
		case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent
						(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
						);
					startService(intent);
				}
				break;
			}
		default:
			{
				processed = false;
			}
		}
		if (!processed)
		{
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}

	/**
	 * Saving here means the scroll row and current index are stored each time the activity leaves
	 * the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		// A live stream gets its stream info fetched unless its URL is the last one that failed,
		// in which case a title-only dialog shows at once. A local asset is read through
		// MetadataLoadTask, and any other track through RemoteInfoTask.
		case 3:
			if (pendingTrack != null)
			{
				final AudioItem track = pendingTrack;
				if (track.type.isLiveStream())
				{
					if (isNewBadHtml(track.uri))
					{
						pendingTrack = track;
						StreamInfoListener listener;
						listener = new StreamInfoListener(this, track);
						StreamInfoTask sit;
						sit = new StreamInfoTask(listener);
						currentInfoTask = sit;
						sit.execute(new String[]
						{
							track.uri
						});
					}
					else
					{
						showTrackInfo(track, TrackMetadata2.getEmptyStreamInfo());
					}
				}
				else
				{
					pendingTrack = track;
					MetadataInfoListener listener;
					listener = new MetadataInfoListener(this, track);
					if (track.isAsset())
						// Local metadata only.
					{
						MetadataLoadTask mlt;
						mlt = new MetadataLoadTask(listener);
						currentInfoTask = mlt;
						try
						{
							String assetFileName;
							String assetFolder;
							// For example, folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3"; with no folder the uri is used as is.
							assetFileName = track.uri;
							assetFolder = (playlist != null) ? playlist.folder : null;
							if ((assetFolder != null) && (!"".equals(assetFolder)))
							{
								assetFileName = assetFolder + "/" + assetFileName;
							}
							mlt.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							currentInfoTask = null;
							pendingTrack = null;
							if (handler != null)
							{
								handler.post(new IoErrorRunnable(this, track));
							}
						}
					}
					else
					{
						RemoteInfoTask rlt;
						rlt = new RemoteInfoTask(listener);
						currentInfoTask = rlt;
						rlt.execute(new String[]{track.uri});
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new NoTrackRunnable(this));
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		// Fills dialog 2 from the trackInfo fields; each of the artist, album, year, listener and
		// description sections shows its heading, line and text only when its value is non-empty.
		case 2:
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleText;
					titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						String title;
						title = trackInfoTitle;
						if ((title == null) || (title.length() == 0))
						{
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}

					View heading;
					View lineView;
					TextView textView;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView;
							scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posting the scroll lets it run after the text is laid out, when
								// the restored offset can reach the text.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult
		(
		int requestCode,
		String permissions[],
		int[] grantResults
		)
	{
		// pendingPermissionTrack holds the playlist index. A denied result, or an empty
		// grantResults from an interrupted request, only clears the pending pair, which happens
		// for every request code.
		switch (requestCode)
		{
		case 1:
			{
				// grantResults can be empty when the request was interrupted, hence the length
				// check before reading index 0.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
		case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
		case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
		default:
			{
				super.onRequestPermissionsResult
					(
					requestCode,
					permissions,
					grantResults
					);
			}
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * For an expandable list, an EXPANDED status triggers a fresh expansion and a SAVED status
	 * reloads the file with a one-day max age; any other status leaves the list alone.
	 */
	@Override
	protected void onRestart()
	{
		PlaylistStatus status;

		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.reset();
			status =
				Radio68991_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Sets retainingInstance during a configuration change; onPause sets it back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys mirror those onCreate reads back. The description scroll offset is read from the live
	 * view only while dialog 2 is showing, so onCreate falls back to 0 otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle saved)
	{
		super.onSaveInstanceState(saved);
		if (pendingTrack != null)
		{
			saved.putParcelable("GettingTrackInfo", pendingTrack);
		}
		saved.putString("LastBad7Html", lastBadHtml);
		saved.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView;
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				saved.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		saved.putString("TrackInfoTitle", trackInfoTitle);
		saved.putString("TrackInfoAlbum", trackInfoAlbum);
		saved.putString("TrackInfoArtist", trackInfoArtist);
		saved.putString("TrackInfoYear", trackInfoYear);
		saved.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saved.putString("TrackInfoDescription", trackInfoDescription);

		saved.putBoolean("StartProgressWhenActionReady", progressPending);
		saved.putBoolean("NeedRefreshAction", refreshNeeded);
		saved.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saved.putString("StatusText", statusText);
	}

	/**
	 * serviceBinding guards against a second bindService while the first connection is still
	 * pending. cacheBound is taken from bindService's return value, so a failed bind is retried on
	 * the next start. The receivers are registered with the local broadcast manager and removed in
	 * onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent bindIntent;
			bindIntent = new Intent
				(
				"com.mivorio.dev396765.app378077.audio.action.START",
				null,
				this,
				AudioService.class
				);
			bindIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound)
		{
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			this.cacheBound = bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				this.broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68991.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68991.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio68991.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateUiFromService();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache task and unbinds whichever services are bound or binding. It then unregisters the
	 * receivers and drops the cached views so they are looked up again, and ends the progress
	 * loop, the blinking and the refresh indicator.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			// Save the playlist unless the manager is saving or expanding.
			if (!Radio68991_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(this.playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (this.cacheBound)
		{
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		stopBlinking();

		stopProgressUpdates();
	}

	@Override
	protected boolean isParentReachable()
	{
		boolean reached = parentChecker.isReachable(this, "material");
		return reached;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A background of -1 leaves the controls' background unchanged, and a foreground of -1 makes
	 * applyToolbarColors fall back to the theme's primary colour.
	 */
	@Override
	protected void onToolbarSwatchReady
		(
		int backgroundColor,
		int foregroundColor
		)
	{
		if (backgroundColor != -1)
		{
			LinearLayout musicControls;
			toolbarBackgroundColor = backgroundColor;
			musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

	/**
	 * Negative indexes are ignored; others play the row and log a play event.
	 */
	@Override
	public final void onTrackClick(int index)
	{
		if (index >= 0)
		{
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio68991");
		}
	}

	/**
	 * Each entry uses its action as the group id and the playlist index as the item id;
	 * onContextItemSelected reads both back. The info entry needs a real item, and the ringtone
	 * entry also needs a phone.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem audio = playlist.getItem(index);
				if (audio != null)
				{
					contextMenu.setHeaderTitle(audio.title);
					contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if ((allowRingtone) && (isPhoneAvailable()))
				{
					contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (allowNotificationSound)
				{
					contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (allowAlarmSound)
				{
					contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (allowShare)
				{
					contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Loads the banner into the content ad layout again once the delayed ad load fires.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout =
			findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}
}
