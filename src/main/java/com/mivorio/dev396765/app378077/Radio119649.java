/*
 * Runs a screen that lists the radio tracks defined in string-array resources and controls their
 * playback through a bound AudioService, while a second bound AudioCacheService tracks downloaded
 * copies of each track. onStart binds both services and registers three local broadcast receivers,
 * and onStop unbinds and unregisters them, so the two calls are always paired. The playlist is
 * either built directly from the resource arrays or, when it is expandable, loaded, expanded and
 * saved by Radio119649_PlaylistManager, whose broadcasts replace the playlist field and pass it on
 * to the service. Context-menu groups send a chosen track to playback, caching, sharing, a
 * track-info dialog, or a permission chain that ends in SetRingtoneService. Broadcasts from the
 * audio service then update the title, the time text, the play/pause buttons and the list rows.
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

public class Radio119649 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
	/**
	 * Keys for the saved-instance Bundle and for the activity's own preferences. Each key must be
	 * the same string on put and on get, so renaming only one side silently loses that value on
	 * restore. PLAYER_STATE, CURRENT_TRACK and LIST_INDEX go to getPreferences in
	 * savePlaybackState; the TRACK_INFO_* keys and the flags go to the Bundle.
	 */
	private static final String PLAYER_STATE = "playerState";
	/**
	 * Set as the builder path both when the list is built from resources in onCreate and when a
	 * playlist is seeded in expandPlaylist, so the two construction routes describe the same
	 * playlist location.
	 */
	private static final String PLAYLIST_ID = "Radio119649/radio_playlist_378077_396765_119649";
	/**
	 * One file name is shared by load, save, expand and the reload PendingIntent in context group
	 * 11, so every playlist manager request reads or writes the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio119649_playlist.json";
	/**
	 * Passed to AudioCacheService.requestLoad each time the cache connection is established in
	 * cacheServiceConnection.
	 */
	private static final String CACHE_FILENAME = "Radio119649_cache.dat";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String LIST_INDEX = "listIndex";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Extra under which context group 11 attaches the track title to the delayed play intent, and
     * only when the title is non-empty.
     */
    private static final String EXTRA_TITLE = "com.mivorio.dev396765.app378077.extra.TITLE";

	private static boolean enabled = true;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the "material" key.
	 */
	private static final MivorioActivity.ParentChecker parentReachability =
			new MivorioActivity.ParentChecker();

	/**
	 * These codes do three jobs: they are stored in pendingPermissionType, passed to
	 * ActivityCompat.requestPermissions as the request code, and mapped back to RingtoneManager
	 * sound types in onRequestPermissionsResult and requestStoragePermission. Keep them distinct
	 * from each other and from 50, the write-settings request code.
	 */
	private static final int SET_AS_RINGTONE_REQ = 1;
	private static final int SET_AS_NOTIFICATION_REQ = 2;
	private static final int SET_AS_ALARM_REQ = 3;

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
	/**
	 * Set to true in onStart as soon as bindService is called, before onServiceConnected runs, so
	 * onStop unbinds even when the connection never arrived.
	 */
	private boolean cacheBound; //Indicates whether the cache service is bound.
	private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is created on every cache-service connection and cancelled in onStop; its
     * doInBackground stops looping once it is cancelled.
     */
    private CacheSyncTask cacheTask;
	private View trackInfoView;

	/**
	 * Contents of track-info dialog 2. onPrepareDialog reads them, onSaveInstanceState writes them
	 * and onCreate restores them, so an open dialog can be rebuilt with the same text after the
	 * activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up. It is parcelled under
	 * GETTING_TRACK_INFO, and a non-null value after restore marks the activity as recovering in
	 * onCreate.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Whichever loader is running: StreamInfoTask, MetadataLoadTask or RemoteInfoTask. Cancelling
	 * dialog 3 or destroying the activity cancels it and sets it to null.
	 */
	TrackInfoTask2 pendingTrackTask;
	/**
	 * URL of the last stream page whose lookup failed with an HTTP or bad-HTML error. isNewHtml
	 * compares against it, so a later request for the same URL skips the fetch and shows empty
	 * stream info. It is written from a loader callback; volatile makes that write visible to
	 * other threads.
	 */
	volatile String lastBadHtml;

    /**
     * True when the track resources can be expanded by the playlist manager. In that case the
     * playlist arrives asynchronously through PlaylistManagerReceiver rather than being built in
     * onCreate.
     */
    private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu applies the request once refreshMenuItem is available.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;
	/**
	 * True while track-info dialog 2 is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, and onSaveInstanceState reads the scroll offset only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoTask trackInfoTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	int appNameResId = -1;
	/**
	 * -1 in both fields means no set-as-sound action is waiting. The request methods fill them,
	 * and every result, decline or cancel path resets them to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int textColor = 0xDFFFFFFF;
	private int subtitleColor = 0xDFFFFFFF;
	/**
	 * serviceBindRequested is set before bindService and serviceBound only after
	 * onServiceConnected. onStop unbinds when either is true, so a bind still in flight is
	 * released as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private boolean titleBlinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. Whichever
	 * of onServiceConnected or refreshList runs first with both a playlist and a service consumes
	 * it once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Called when the AudioService binding completes. It adopts or seeds the service's playlist,
	 * resumes the UI state, and performs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceRef.get(). The null checks that follow
			// allow for that call returning null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			updateNowPlayingUi();

			// If the service is paused on this same playlist, the blinking time text is restarted
			// so the paused state shows again after returning to the screen.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkController != null) blinkController.start();
			}

			// When the service already holds a non-empty list that is the same playlist, the
			// activity takes the service's instance so both share one current index and state. A
			// null or empty service list is replaced by ours. A different non-empty list is left
			// playing untouched.
			if (playlist != null && audioService != null)
			{
                Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(currentPlaylist))
					{
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(currentPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit AutoPlayTrack index takes precedence over autoPlayPending. Both are
				// cleared so auto-play happens at most once per launch; the early return skips the
				// generic track-0 start.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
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

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

    /**
     * When the cache service connects, it loads the cache data and starts a CacheSyncTask that
     * reconciles every cache entry of the playlist with the files on storage and with the current
     * playback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad(CACHE_FILENAME);
            // The activity reference must be set before execute, because doInBackground reads the
            // playlist, the audio service and the cache service through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio119649.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            trackInfoTask = null;
        }
    };

	/**
	 * Each tick applies titleBlinkVisible to the time text and then flips the flag. Starting from
	 * false, the first tick hides the time and the second shows it. Callers that stop the blink
	 * also force the view back to VISIBLE so it does not stay hidden.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar, when there is one, and the time text from the service position, then
	 * reposts itself after 1000 ms only while the service is playing. The loop therefore ends on
	 * its own at pause or stop. A position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null) return;

			if (seekBar != null)
			{
				int position = audioService.getPosition();
				seekBar.setProgress(position);

				if (position != -1) setTimeText(TimeFormatter.format(position));
				else setTimeText("0:00");

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				int position = audioService.getPosition();
				if (position != -1) setTimeText(TimeFormatter.format(position));
				else setTimeText("0:00");

				if (audioService.isPlaying())
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	/**
	 * Handles the transport controls and the shuffle and repeat indicators. Play, pause and stop
	 * act only when the service is bound; they send action intents to the service rather than
	 * calling it directly.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) return;

		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				final Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				// Starts from the playlist's own current index, so a track picked earlier with
				// prev/next while nothing was playing is the one that plays; without a playlist
				// index 0 is sent.
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio119649");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays this playlist, prev goes through the service. Otherwise only
			// the playlist cursor moves and the list is redrawn, with no playback started.
			if (isPlayingThisPlaylist())
			{
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			// Same split as prev: the service handles next while it plays this playlist; otherwise
			// the playlist advances with reason MANUAL and only the list display changes.
			if (isPlayingThisPlaylist())
			{
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes based on the stored or current mode from
			// getShuffleMode; any mode other than SEQUENTIAL switches back to SEQUENTIAL.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// A missing playlist or a null repeat mode counts as OFF. Repeated taps cycle OFF to
			// ONE_TRACK to ALL_TRACKS and back to OFF, and each step shows its toast.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
				case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song)); break;
				case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs)); break;
				case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off)); break;
			}
		}
	}

	/**
	 * A swatch text color of -1 means none was supplied: the theme's primary color is used, and if
	 * the toolbar theme attribute resolves to 0, textColor keeps its previous value. The subtitle
	 * color is the theme accent with textColor as fallback. Play, pause and stop are tinted with
	 * SRC_IN, and the title and time views are recolored.
	 */
	private void applyToolbarColors(int swatchTextColor)
	{
        if (swatchTextColor == -1)
        {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resId));
            }
        }
        else
        {
            textColor = swatchTextColor;
        }

        subtitleColor = textColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            subtitleColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId), textColor);
        }

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) title.setTextColor(textColor);

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setTextColor(textColor);

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onTrackClick(int position)
	{
		// Negative adapter positions, such as a row that no longer has a position, are ignored.
		if (position < 0) return;

		playTrack(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio119649");
	}

	/**
	 * Each entry's item id is the track position, so onContextItemSelected gets the track index
	 * from getItemId, and the group id selects the action. With the field defaults, only the info
	 * entry (for a non-null item) and share are added; ringtone, notification and alarm entries
	 * depend on their allowed flags, and ringtone also needs telephony.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Request 50 returns from the system write-settings screen opened by
	 * requestSettingsPermission. If writing is now allowed and a set-as-sound action is waiting,
	 * the chain continues to the storage permission; otherwise the waiting action is dropped.
	 * super is always called afterwards.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50: //Request for permission to write settings
			{
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
					{
						requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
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
	 * itemId is the track position set in onCreateTrackMenu, and -1 goes straight to super. Every
	 * case that breaks falls to return true at the end, so the event is consumed even when nothing
	 * happened; only the default case hands unknown groups to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();

        if (itemId != -1)
        {
            final int groupId = item.getGroupId();
            switch (groupId)
            {
                // Groups 1 to 3 share one chain: with settings write access the storage permission
                // step runs at once; without it, the user is first sent to the write-settings
                // screen and onActivityResult resumes the chain.
                case 1:
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(SET_AS_RINGTONE_REQ, itemId);
                        }
                        else
                        {
                            requestSettingsPermission(SET_AS_RINGTONE_REQ, itemId);
                        }
                        return true;
                    }
                    break;
                }

                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(SET_AS_NOTIFICATION_REQ, itemId);
                        }
                        else
                        {
                            requestSettingsPermission(SET_AS_NOTIFICATION_REQ, itemId);
                        }
                        return true;
                    }
                    break;
                }

                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(SET_AS_ALARM_REQ, itemId);
                        }
                        else
                        {
                            requestSettingsPermission(SET_AS_ALARM_REQ, itemId);
                        }
                        return true;
                    }
                    break;
                }

                // The share text comes from formatNowPlaying. An empty result, for example an item
                // with neither title nor URI, falls back to listening_to with the app name.
                case 4:
                {
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String shareText = formatNowPlaying(audioItem);

                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                            return true;
                        }
                    }
                    break;
                }

                // Only remembers the item and shows progress dialog 3. The lookup itself starts in
                // onPrepareDialog case 3, which reads pendingTrackItem.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Downloads the track and then plays it. A play intent for AudioService, carrying
                // the index, playlist id, manager prefix, optional title and a PendingIntent that
                // reloads the playlist file, is wrapped in a PendingIntent handed to the cache
                // download. Live streams and non-downloadable items are skipped.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // IdGenerator supplies separate request codes for the two
                            // PendingIntents. Android returns an existing PendingIntent when the
                            // request code and intent match, so reusing a code could hand back an
                            // earlier intent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            final Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio119649_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra(EXTRA_TITLE, title);
                            }
                            Intent serviceIntent = Radio119649_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), serviceIntent, 0));
                            PendingIntent completedIntent = PendingIntent.getService(Radio119649.this, requestCode, intent, 0);
                            if (completedIntent != null)
                            {
                                // When the cache service is bound it is called directly. Otherwise
                                // the same download is requested by starting AudioCacheService
                                // with a DOWNLOAD intent that carries the URI, the autoplay flag
                                // and the completion intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(
                                            audioItem.uri, false, true, completedIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", completedIntent);
                                    startService(downloadIntent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio119649");
                                return true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Queues a download without playback, through the bound service or a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling requires a bound cache service; there is no intent fallback for this
                // case.
                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15:
                {
                    playTrack(itemId);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio119649");
                    return true;
                }

                // Pause and stop, groups 16 and 17, act only when the service is on this playlist
                // and the chosen row is its current track; any other row does nothing.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Resets the saved playback progress of the track to 0. For the service's current
                // track on this playlist the player is released first. The list is redrawn only
                // when a reset actually happened.
                case 18:
                {
                    boolean handled = false;
                    if (audioService != null && playlist != null)
                    {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.releasePlayer();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            handled = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            handled = true;
                        }

                        if (handled)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent when the service is not bound.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the screen, restores saved dialog and menu state, then obtains the playlist either
	 * asynchronously from the playlist manager or synchronously from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio119649_activity_title);

        // With View.NO_ID the inflated controls keep the id from their own layout instead of
        // taking the stub's id. If inflation returns null, the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The recycler and layout manager must exist before refreshList runs, because refreshList
        // returns early without a recycler and restores the scroll position through layoutManager.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameResId as not yet set; the value is used later as the argument to
        // AppInfo.getAppName.
        if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

        // recoveryNeeded is true when dialog 2 was showing or a lookup was pending at save time.
        // It changes the age passed to loadPlaylist further down.
        boolean recoveryNeeded;
        if (savedInstanceState != null)
        {
            recoveryNeeded = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = recoveryNeeded;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) recoveryNeeded = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The last title text is restored immediately so the controls show it before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            recoveryNeeded = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, which means no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // A load already running in the manager is not started again. In that case the flags are
        // recomputed only on a fresh start, because saved state already restored them, and the
        // spinner is shown if an expansion is under way.
        if (!Radio119649_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio119649_track_types,
                    R.array.Radio119649_track_files);

            if (playlistExpandable)
            {
                //Request an update of the playlist file if it is older than one day.
                needRefreshAction = true;
                // A fresh start passes 86400000 ms, one day. When a dialog or lookup is being
                // recovered, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !recoveryNeeded ? 86400000L : 0L);
            }
            else
            {
                // Builds the playlist synchronously from the four parallel resource arrays. Repeat
                // is always OFF and shuffle comes from the stored preference, then refreshList
                // binds it to the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_ID;
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Radio119649_track_files,
                        R.array.Radio119649_track_titles,
                        R.array.Radio119649_track_descriptions,
                        R.array.Radio119649_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio119649_track_types, R.array.Radio119649_track_files);
            }

            if (Radio119649_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
        // -1 means no swatch color yet, so the theme colors are applied.
        applyToolbarColors(-1);
	}

    /**
     * Preferences shared under a fixed name, holding PLAYLIST_MODE and REPEAT_MODE. They are
     * separate from getPreferences, which is private to this activity and holds the list position
     * and playback state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode name wins. Otherwise the playlist's mode is used, then the service's, and
     * finally SEQUENTIAL. A stored string that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String stored = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (mode == null)
        {
            if (playlist != null) return playlist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows lookup progress. trackInfoView is kept so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
		        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
		            {
		                @Override
						public void onClick(DialogInterface dialog, int which)
		                {
		                	showingTrackInfo = false;
		                }
		            })
		            .setOnCancelListener(new DialogInterface.OnCancelListener()
		            {
		                @Override
						public void onCancel(DialogInterface dialog)
		                {
		                	showingTrackInfo = false;
		                }
		            })
					.create();
			}

			// Cancelling the progress dialog cancels the running loader and removes the dialog, so
			// the next showDialog(3) builds a fresh one and onPrepareDialog starts a new lookup.
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	            {
	                @Override
					public void onCancel(DialogInterface dialog)
	                {
	                    if (pendingTrackTask != null)
                        {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
	            });
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned to the action bar when enabled and removed otherwise.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		}
		else menu.removeItem(R.id.share);

        // refreshMenuItem is kept so the spinner methods can expand or collapse its action view. A
        // spinner requested before the menu existed is applied here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) updateRefreshMenu();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    @Override
    protected void onDestroy()
    {
        // Cancels any running lookup and drops the references to the item and the service before
        // the activity goes away.
        if (pendingTrackTask != null)
        {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

	/**
	 * Items marked handled return true; all others, including the two shuffle items whose handled
	 * flag is set back to false, are also passed to super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
        {
            case R.id.share:
            {
                // With a service track, the text is the service's now-playing text unless it
                // equals no_track, followed by the URI for remote items. Without one, the
                // playlist's current item is formatted instead. The app-name message is the
                // fallback for an empty result.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String lastNowPlayingText = audioService.getNowPlayingText();
                    if (lastNowPlayingText != null && lastNowPlayingText.length() > 0 &&
                            !lastNowPlayingText.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to,
                                lastNowPlayingText);
                    }

                    AudioItem listenItem = audioService.getCurrentItem();
                    if (listenItem != null && listenItem.isRemote())
                    {
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += listenItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        listeningTo = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                break;
            }

            // Always shows the no_current_track toast; no scrolling is done here.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else handled = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // The list position is saved before the expansion replaces the playlist.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio119649");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            }

            default:
            {
                handled = false;
            }
		}

		if (handled) return true;
		else return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position and playback state on every pause, so refreshList can restore
		// the scroll position later.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Case 2 fills the reused info view from the trackInfo* fields. Case 3 picks a loader for
	 * pendingTrackItem based on its type: live streams, bundled assets, or remote files.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				if (this.showingTrackInfo && trackInfoView != null)
				{
		        	TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		        	if (titleText != null)
		        	{
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title));
		        	}

                    // Each optional section hides its heading, divider line and text together when
                    // its value is null or empty, so no empty header is left showing.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the description has
                            // been laid out; scrolling before layout would be clamped to the old
                            // content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
				}
				break;
			}

			case 3:
			{
				final AudioItem item = pendingTrackItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
                        // A stream URL that failed last time, or a null URL, skips the network
                        // call and shows empty stream info at once.
                        if (isNewHtml(item.uri))
						{
                            pendingTrackItem = item;
							StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener()
                            {
                                @Override
                                public void onLoaded(TrackMetadata2 metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // Only HTTP and bad-HTML errors record the URL, so only those
                                    // failures suppress later lookups of the same page.
                                    if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTrackTask = task;
                            task.execute(new String[] { item.uri });
                            return;
						}

						showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
						return;
					}

					pendingTrackItem = item;
					// Used for both the asset and the remote loaders. A null metadata gives empty
					// artist, album and year; the stream section is always cleared and the scroll
					// offset reset.
					MetadataCallback listener = new MetadataCallback()
                    {
                        @Override
                        public void onMetadata(TrackMetadata metadata)
                        {
                            pendingTrackTask = null;
                            pendingTrackItem = null;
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
                        pendingTrackTask = task;
                        try
                        {
                            // The asset path is the playlist folder plus the file name: folder
                            // "radio" and uri "a.mp3" give "radio/a.mp3", while a null or empty
                            // folder gives "a.mp3".
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the dialog is removed and empty
                            // stream info is shown. Both steps are posted to the handler, so they
                            // run after onPrepareDialog has returned.
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    pendingTrackTask = task;
					task.execute(new String[] { item.uri });
					return;
				}

                // With no pending item the progress dialog is removed on a later pass of the
                // handler, not during onPrepareDialog.
                if (handler != null)
                {
                    handler.post(new Runnable()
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
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On returning to the screen, an EXPANDED playlist is expanded again and a SAVED one is
        // reloaded with the one-day age; other statuses leave the playlist as it is.
        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Radio119649_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * A grant runs the chosen sound action for pendingPermissionTrack. The pending fields are
	 * cleared afterwards in every case, including request codes this class does not own.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_AS_RINGTONE_REQ:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case SET_AS_NOTIFICATION_REQ:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case SET_AS_ALARM_REQ:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view only while the dialog is shown.
	 * Otherwise the key is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
		}

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString("StatusText", statusText);
	}

	/**
	 * Binding and receiver registration are each guarded by a flag or a null check, so repeated
	 * onStart calls do not bind or register twice. onStop clears the same guards.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			final Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

			// The intent carries a START action and player type 3 but is only used to bind;
			// BIND_AUTO_CREATE creates the service if needed.
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			cacheBound = true;
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		}

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio119649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio119649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio119649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio119649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio119649.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

		// If the service is not bound yet this does nothing; onServiceConnected calls it again
		// once the binding completes.
		updateNowPlayingUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

        // The playlist is saved only when it is expandable and no save is already in progress in
        // the manager.
        if (playlistExpandable && ! Radio119649_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

		// The progress loop and the blink stop here; onStart and onServiceConnected start them
		// again.
		if (timeCurrentView != null)
		{
			// The progress loop and the blink run on this view, so removing its callbacks and
			// forcing VISIBLE leaves the time shown and static.
			timeCurrentView.removeCallbacks(progressUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		if (blinkController != null) blinkController.stop();
		// Clearing the cached title view makes updateNowPlayingUi write the title again on the
		// next start. The seek bar is only looked up again by a Stopped broadcast.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
    {
		// A color of -1 means no swatch color, and the controls background is left unchanged; the
		// text color is applied either way, with -1 falling back to the theme.
		if (color != -1)
        {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
		applyToolbarColors(textColor);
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
     * Returns "radio_event".
     */
    private static String getEventPrefix()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the stored playlist file with the given maximum
     * age. PlaylistManagerReceiver handles the LOADED reply, and a NOT_LOADED reply there leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long cacheMilliseconds)
    {
        final Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio119649.PlaylistManager.action.LOAD", null,
                this, Radio119649_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMilliseconds);
        startService(intent);
    }

    /**
     * Gives the manager a playlist carrying this screen's id, path and modes, then asks it to
     * expand from the four resource arrays and save the result. The spinner is shown until
     * PlaylistManagerReceiver gets EXPANDED or an expansion error.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio119649.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio119649_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio119649_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio119649_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio119649_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio119649_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio119649_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshMenu();
    }

    private void refreshList()
    {
        // Without the recycler there is nothing to bind; onCreate sets it up before any caller can
        // reach here.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio119649));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restores the first row saved by savePlaybackState, starting at row 0 when nothing was
        // saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int firstVisiblePosition = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstVisiblePosition);
        }

        // Auto-play only starts when the service is stopped, or paused on a different playlist.
        // Example: autoPlayTrack 2 while the service is playing gives no playback, but
        // autoPlayTrack is still reset to -1. With neither request pending, the method returns
        // before clearing autoPlayPending.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrack(0);
                }
            }
            else return;
            this.autoPlayPending = false;
        }
    }

	private void playTrack(int index)
	{
		// The playlist cursor moves even when the service is not bound, so a later play button
		// press starts from this track.
		if (playlist != null) playlist.setCurrentIndex(index);

        // The item is read from the adapter; without an adapter or a service the index is stored
        // but nothing plays.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes updateNowPlayingUi rewrite the title for the
            // new track.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Saves the first fully visible row, or 0 when none is fully visible (-1). commit
			// writes synchronously, so the values are stored before the activity continues past
			// onPause.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service holds the same
	 * playlist. The receivers use it to ignore state that belongs to other playlists.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// showPlay true hides the play button and shows pause. It needs both active playback and
		// this playlist, so playback of another playlist keeps the play button visible.
		boolean showPlay = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
	}

	/**
	 * Three paths: with the storage permission already granted the sound action runs at once; when
	 * Android advises a rationale a confirm dialog comes first; otherwise the system request is
	 * made directly. The sound type doubles as the request code, so onRequestPermissionsResult can
	 * map the reply back to the sound type.
	 */
	private void requestStoragePermission(int type, int track)
	{
		this.pendingPermissionType = type;
		this.pendingPermissionTrack = track;

		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// No permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// If we should give explanation of request
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
                            case DialogInterface.BUTTON_POSITIVE:
                            {
								// Reads pendingPermissionType when the button is clicked, not the
								// type parameter captured at dialog creation.
								ActivityCompat.requestPermissions(
										Radio119649.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
							default:
                            {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
                            }
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else
			{
				// Request the permission. The result will be received in onRequestPermissionsResult
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else
		{
			//Execute the action immediately
			switch (type)
			{
				case SET_AS_RINGTONE_REQ:
				{
					setAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case SET_AS_NOTIFICATION_REQ:
				{
					setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case SET_AS_ALARM_REQ:
				{
					setAsSound(track, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * After confirmation, the system write-settings screen for this package is opened with request
	 * code 50. onActivityResult then continues with the remembered type and track.
	 */
	private void requestSettingsPermission(int type, int track)
	{
		this.pendingPermissionType = type;
		this.pendingPermissionTrack = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        startActivityForResult(intent, 50);
                        break;
                    }
					case DialogInterface.BUTTON_NEGATIVE:
					default:
                    {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
                    }
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Acts only while the service plays this playlist. The title is rewritten only when no title
	 * view is cached, the time is refreshed, and the progress loop is restarted; removing the
	 * callback before posting keeps at most one pending run.
	 */
	private void updateNowPlayingUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				String time = (progress != -1 ? TimeFormatter.format(progress) : "0:00");
				setTimeText(time);

				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * For example, title "Song", album "A", no artist and year "1999" give "Song (A, 1999)". A web
	 * link adds a space and the URI. With no title the URI alone is used. A non-empty result is
	 * wrapped in the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String result = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
							if (hasYear) title += ", " + year;
						}
						else if (hasYear) title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear) title += ", " + year;
					}
					else if (hasYear) title += year;
					title += ")";
				}

				if (item.isRemote()) title += (title.length() > 0 ? " " : "") + item.uri;

				result = title;
			}
			else
			{
				title = item.uri;
				if (title != null && title.length() > 0) result = item.uri;
			}
		}

		// An empty result returns "" rather than a wrapped message, because callers test for
		// emptiness and substitute the app-name message.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio119649_activity_title);
	}

	/**
	 * The parent activity class names come from the activity_000_classes resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The pending fields are cleared at once so the dialog 3 cancel handler and
	 * onSaveInstanceState see no lookup. The dialog work is posted to the Handler created with the
	 * activity, because this method is called from loader callbacks.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
	{
		pendingTrackTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
            handler.post(new Runnable()
            {
                @Override
				public void run()
                {
                    removeDialog(3);

                    String details;
                    // The empty-info value is compared by identity, so only that exact object
                    // means no data. Example: item title "Station" and song title "Tune" give
                    // "Station", two line separators, then "Tune"; the details list status,
                    // listeners, peak, maximum and bitrate.
                    if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo())
                    {
                        String nl = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        details = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        details = "";
                    }

                    trackInfoShoutcast = details;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
		}
	}

    /**
     * True for any non-null URL other than the last one that failed.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null && ! url.equals(lastBadHtml));
    }

    /**
     * Collapses the spinner and clears progressWhenReady so a later onCreateOptionsMenu does not
     * show it again.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Shows the spinner now if the refresh item exists; otherwise sets progressWhenReady so
     * onCreateOptionsMenu shows it later.
     */
    private void updateRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else progressWhenReady = true;
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, because the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio119649.PlaylistManager.action.SAVE", null,
                Radio119649.this, Radio119649_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio119649_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Carries the current track and playback state over from the playlist the service is playing.
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// If the service plays an unrelated list, meaning one that matches neither ours nor the
		// new one, the method returns before the service is touched. Otherwise the index is kept
		// when it still points at the service's current item; if not, the track is searched for in
		// the new list by item and then by URI. An invalid result leaves the new list's own index.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.prepare();
				if (!currentPlaylist.matches(playlist))
				{
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) return;

					int currentIndex = currentPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							currentIndex = newPlaylist.indexOf(currentTrack);
							if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
						}
						else currentIndex = -1;
					}

					if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
				}
				// The playback state is copied so rows drawn from the new list show the service's
				// actual state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The mode is applied to both our playlist and the service's, then stored under PLAYLIST_MODE,
	 * where getShuffleMode reads it first. A toast appears only when a message is supplied.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist playingList = (audioService != null ? audioService.getPlaylist() : null);
		if (playingList != null) playingList.shuffleMode = mode;

        SharedPreferences settings = getAppPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Sets the repeat mode on the service and our playlist and stores its name under REPEAT_MODE
	 * in the shared preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences settings = getAppPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument;
	 * cancelListener covers back-press and outside-tap dismissal.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok_button, listener)
            .setNegativeButton(R.string.cancel_button, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

	private void setTitleText(String text)
	{
        // statusText keeps the last title so it survives recreation and can be compared with
        // no_track by the audio receiver.
        statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// A single Toast is reused and only its text is updated, so quick successive messages
			// replace each other instead of queueing up.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setAsSound(int track, int type)
	{
		//Get the storage state
		String state = Environment.getExternalStorageState();
		// Requires mounted external storage, a playlist, a valid track index, a non-stream item
		// and, for ringtones, telephony. Any failed check shows a toast; when all pass,
		// SetRingtoneService gets the item, the playlist folder and the sound type.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(track) ? playlist.getItem(track) : null);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(Radio119649.this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Radio119649.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                    Toast.makeText(Radio119649.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Radio119649.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(Radio119649.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Only the three RingtoneManager types used here have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int id;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	private boolean canWriteSettings()
	{
		boolean allowed = true;
		// Before API 23 there is no separate write-settings grant, so writing counts as allowed.
		if (Build.VERSION.SDK_INT >= 23)
		{
			allowed = (Settings.System.canWrite(this));
		}
		return allowed;
	}

	private boolean hasTelephony()
	{
		TelephonyManager manager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// false.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the field and is
     * passed to the service and the list, NOT_LOADED triggers expansion, and an ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.Radio119649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // setService is computed before the playlist field is replaced, so it compares the
                // service's list with the old playlist.
                boolean setService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatTrack = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleTracks = getShuffleMode();

                Playlist currentPlaylist = Radio119649_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatTrack;
                    playlist.shuffleMode = shuffleTracks;
                    updateServicePlaylist(playlist);

                    refreshList();

                    // The loaded list is saved back; the EXPANDED branch does not save, since
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();

                    if (setService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null) blinkController.start();
                    }
                }
            }
            else if ("com.mivorio.dev396765.app378077.Radio119649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app378077.Radio119649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean setService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatTrack = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleTracks = getShuffleMode();

                Playlist currentPlaylist = Radio119649_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatTrack;
                    playlist.shuffleMode = shuffleTracks;
                    updateServicePlaylist(playlist);

                    refreshList();

                    if (setService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
            }
            else if (!"com.mivorio.dev396765.app378077.Radio119649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app378077.Radio119649.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws if the status string is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            break;
                        }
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
        }
    }

    /**
     * Turns audio service broadcasts into UI updates. Every broadcast is ignored unless the
     * service is playing this playlist, so another screen's playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            //Ensure this only works when our audio is playing
            if (! isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the time to 0:00 before playback begins.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null)
                        {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");

                        break;
                    }

                    // Stopped looks up the seek bar if needed and resets it along with the time.
                    // The title is blanked unless it already reads no_track.
                    case Stopped:
                    {
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeCurrentView != null)
                        {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }

                        break;
                    }

                    // Playing restarts the once-per-second progress loop through
                    // updateNowPlayingUi and ends any blink left over from a pause.
                    case Playing:
                    {
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null)
                        {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) blinkController.start();

                        break;
                    }
                }

                // Every state change redraws the list so row indicators follow the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as position 0.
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
                String text = intent.getStringExtra(
                        "com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped with a real title showing, the
                // text is blanked instead, so a stopped player does not show a stale track.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTitleText(text);
            }
            else if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action))
            {
                // Errors replace the title text only when a message is attached.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
            }
        }
    }

	/**
	 * Reconciles the cache entries of the playlist's tracks with the files on storage and with the
	 * current playback, in the background. It returns whether any entry changed, and onPostExecute
	 * redraws the list only in that case and only when not cancelled. The loops check isCancelled
	 * on each item, so the cancel in onStop ends them early.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio119649 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changeMade = false;
			Playlist list = activity.playlist;
			AudioService currentService = activity.audioService;
			if (list != null && activity.audioCacheService != null)
			{
				String storageState = Environment.getExternalStorageState();
				// Read-only media still counts as readable, because this task only checks whether
				// cached files exist.
				boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean autoDownload = NetworkState.isDownloadAllowed();

				if (currentService != null)
				{
					boolean isPlayingThisPlaylist = list.isSamePlaylist(currentService.getPlaylist());
					// When the service plays a different playlist, AudioItem.empty() is used as
					// the current item. Any PLAYING or STREAMING entry is then set to STOPPED,
					// because the test below also requires isPlayingThisPlaylist.
					AudioItem current = (isPlayingThisPlaylist ? currentService.getCurrentItem() : AudioItem.empty());

					int count = list.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = list.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean playing = item.isSameAs(current);

							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// An entry marked cached whose file name is empty or whose file is
								// missing, or whose storage is unreadable, loses the cached flag.
								// A DOWNLOADED entry becomes cached if its file exists and NONE
								// otherwise; both outcomes count as a change.
								if (cacheItem.cached)
								{
									boolean exists = (storageReadable && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists());
									if (! exists)
									{
										activity.audioCacheService.setItemCached(uri, false);
										changeMade = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean exists = (storageReadable && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists());
										if (exists) activity.audioCacheService.setItemCached(uri, true);
										else activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										changeMade = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries are queued again only when NetworkState allows
								// downloads and the item is downloadable and not a live stream.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!isPlayingThisPlaylist || !playing)
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changeMade = true;
									}
								}
							}

							// The track the service is on gets STREAMING or PLAYING while it
							// plays, or PAUSED while paused. A stopped service leaves its entry
							// unchanged here.
							if (isPlayingThisPlaylist && playing)
							{
								if (currentService.isPlaying())
								{
									boolean isStream = currentService.isStreaming();
									if (isStream)
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changeMade = true;
								}
								else if (currentService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changeMade = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the file-existence checks run; playback
					// states are left as they are.
					int count = list.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = list.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									boolean exists = (storageReadable && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists());
									if (! exists)
									{
										activity.audioCacheService.setItemCached(uri, false);
										changeMade = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean exists = (storageReadable && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists());
										if (exists) activity.audioCacheService.setItemCached(uri, true);
										else activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										changeMade = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cs = activity.audioCacheService;
			}

			return new Boolean(changeMade);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is always the Boolean built in doInBackground, so the cast cannot fail
			// for this task.
			boolean changeMade = ((Boolean)result).booleanValue();
			if (! isCancelled())
			{
				if (changeMade && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
