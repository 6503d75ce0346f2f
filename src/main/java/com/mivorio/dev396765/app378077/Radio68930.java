/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * download and cache state kept by a bound AudioCacheService. The playlist is built straight from
 * resource arrays. When it is expandable, it comes instead from the Radio68930_PlaylistManager
 * service, which hands the result back through a static current playlist plus a local broadcast to
 * PlaylistManagerReceiver. Player state reaches the screen through local broadcasts to
 * AudioServiceReceiver and a one-second progressUpdater loop. onStart binds both services and
 * registers the receivers, and onStop undoes all of it, so those callbacks only fire between start
 * and stop. Context and options menus start playback, downloads, sharing, ringtone setting behind
 * permission checks, and a track-info dialog filled by background tasks.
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
 * The activity passes itself to the AudioListAdapter constructor in refreshAdapter, so row clicks
 * arrive in onTrackClick and row long-press menus in onCreateTrackMenu; button clicks from the
 * inflated player controls arrive in onClick.
 */
public class Radio68930 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
	private static boolean shouldLog = true;
	/**
	 * Static and shared by every instance; isParentReachable asks it about the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Non-null exactly while registered: onStart creates and registers it only when null, and
	 * onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Maps AudioService local broadcasts onto the player views; every action is ignored unless the
	 * service is currently holding this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			String extra;

			// Forget it unless we have the same playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// The STATE extra must be the exact name of a PlaybackState constant, because valueOf
			// converts it by name.
			if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals( action )) {
				extra = intent.getStringExtra( "com.mivorio.dev396765.app378077.extra.STATE" );
				intent.getIntExtra( "com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0 );
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( extra );
				switch (state) {
					// refreshNowPlaying also restarts the one-second position updates; stopBlink
					// leaves the time text visible in case a pause had left it blinking.
					case Playing:
						refreshNowPlaying();
						updateControls( true );
						stopBlink( Radio68930.this );
						break;

					// A paused player is shown by blinking the elapsed time rather than by a
					// separate label.
					case Paused:
						updateControls( false );
						startBlink( Radio68930.this );
						break;

					// The title is blanked only when it is not already the no_track placeholder,
					// so that placeholder survives a stop.
					case Stopped:
						resetSeekBar( Radio68930.this );
						updateControls( false );
						stopBlink( Radio68930.this );
						if (statusText != null && !statusText.equals( getString( R.string.no_track ) )) {
							setTrackTitle( "" );
						}
						break;

					// While buffering, the service's now-playing text is shown at once, and the
					// seek bar and time restart at zero; updateControls(true) shows the pause
					// button because this branch only runs for this playlist.
					case Preparing:
						if (audioService != null) {
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updateControls( true );
						stopBlink( Radio68930.this );
						if (seekBar != null) {
							seekBar.setProgress( 0 );
						}
						setTimeText( "0:00" );
						break;

					default:
						break;
				}
				// Every row is rebound after any state change, since the row for the previous and
				// the new track may both need to redraw.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals( action )) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra( "com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPos );
					setTimeText( TimeFormatter.format( seekPos ) );
				} else {
					int seekPos = intent.getIntExtra( "com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0 );
					setTimeText( TimeFormatter.format( seekPos ) );
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {
				extra = intent.getStringExtra( "com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT" );
				if (extra == null || extra.length() == 0) {
					extra = getString( R.string.no_track );
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) {
						if (statusText != null && !statusText.equals( getString( R.string.no_track ) )) {
							extra = "";
						}
					}
				}
				setTrackTitle( extra );
			} else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals( action )) {
			} else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals( action )) {
				extra = intent.getStringExtra( "com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE" );
				if (extra != null) {
					setTrackTitle( extra );
				}
			}
		}
	}

	/**
	 * Registered for RINGTONE_SET and ERROR from SetRingtoneService in onStart and removed in
	 * onStop, like the other receivers.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			if ( "com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
			} else if ( "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals( action ) ) {
			}
		}
	}

	/**
	 * Receives the playlist manager's results and swaps the shown playlist for the one the manager
	 * holds statically.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			String status;
			Playlist cur;

			// A saved playlist finished loading. Repeat is always forced to OFF and shuffle comes
			// from preferences. The new playlist is then synced with the service, rebound to the
			// list, written back through savePlaylist and, when playing, handed to the service.
			if ("com.mivorio.dev396765.app378077.Radio68930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
				// Computed before playlist is replaced, so it compares the service against the old
				// playlist; it is also true when the service has no playlist yet.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				// The manager's static current playlist; null means there is nothing to show and
				// the screen keeps its old list.
				cur = Radio68930_PlaylistManager.getCurrentPlaylist();
				if (cur != null) {
					playlist = cur;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Copies the service's current index and playback state onto the new object
					// before it replaces the service's playlist.
					syncPlaylistWithService( Radio68930.this, playlist );
					refreshAdapter();
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					refreshNowPlaying();

					// A paused service sends no new STATE_CHANGED after a reload, so the blink is
					// restarted here to keep the paused look.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink( Radio68930.this );
					}
				}
			} else if ("com.mivorio.dev396765.app378077.Radio68930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
				// No usable saved copy: rebuild from resources, which later answers with
				// PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app378077.Radio68930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				cur = Radio68930_PlaylistManager.getCurrentPlaylist();
				if (cur != null) {
					playlist = cur;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService( Radio68930.this, playlist );
					refreshAdapter();
					if (isPlaying) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}
				hideRefreshSpinner();

			} else if ("com.mivorio.dev396765.app378077.Radio68930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )) {
			} else if ("com.mivorio.dev396765.app378077.Radio68930.PlaylistManager.broadcast.ERROR".equals( action )) {
				// STATUS must be a PlaylistStatus name. Only an expansion failure ends the refresh
				// spinner, which expandPlaylist started.
				status = intent.getStringExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS" );
				if (status != null) {
					PlaylistStatus value = PlaylistStatus.valueOf( status );
					switch (value) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}

	/**
	 * Set first in onCreate; all three receivers go through it, so they only see broadcasts sent
	 * inside this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Views
	private TextView trackTitleView;
	/**
	 * Found lazily by setTimeText; also hosts progressUpdater posts when the seek bar is not
	 * known.
	 */
	private TextView timeCurrentView;
	/**
	 * Looked up only in resetSeekBar and set to null in onStop, so after a restart the position
	 * path uses the time label alone until a Stopped state looks it up again.
	 */
	private SeekBar seekBar;
	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Set from onToolbarSwatchReady and painted onto the music_controls background.
	 */
	private int toolbarColor;
	/**
	 * Default tint for the player controls until applyToolbarColor resolves colors from the
	 * toolbar theme.
	 */
	private int themeColor = 0xdfffffff;
	private int themeAccentColor = 0xdfffffff;

	// Checks the cache state of every playlist item against the services
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, as audioCacheConnection does; doInBackground
		 * dereferences it without a check.
		 */
		Radio68930 activity;

		@Override
		protected final Object doInBackground( Object[] params ) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService currentService = activity.audioService;
			if (playlist == null || activity.audioCacheService == null) {
				if (playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			} else {
				// When external storage is not readable, the on-disk check below is skipped and
				// treated as missing. An item flagged cached is then marked uncached, and a
				// DOWNLOADED item is reset to NONE.
				String storageState = Environment.getExternalStorageState();
				// Storage counts as readable when mounted either read-write or read-only;
				// otherwise every disk check below reads as missing.
				boolean storageReadable = Environment.MEDIA_MOUNTED.equals( storageState ) || Environment.MEDIA_MOUNTED_READ_ONLY.equals( storageState );
				// Read once per run, so every QUEUED item in this pass sees the same answer.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				// With the audio service bound, the loop also reconciles live playback states;
				// without it, the else branch only checks files on disk.
				if (currentService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist( currentService.getPlaylist() );
					// When the service plays another playlist, rows are compared against
					// AudioItem.empty() instead of its current item.
					AudioItem currentItem = isCurrentPlaylist ? currentService.getCurrentItem() : AudioItem.empty();

					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						// Checked per item so that onStop's cancel(true) stops a long playlist
						// scan early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem( i );
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameAs( currentItem );
							if (activity.audioCacheService.hasItem( url )) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );
								// An entry marked cached whose file is gone becomes uncached, for
								// example after the user cleared storage.
								if (cacheItem.cached) {
									boolean exists = storageReadable && isCachedOnDisk( activity, cacheItem.fileName );
									if (!exists) {
										activity.audioCacheService.setItemCached( url, false );
										changed = true;
									}
								} else {
									CacheItem.CacheState downloadState = cacheItem.state;
									// A finished download not yet marked cached is either
									// confirmed when its file exists or reset to NONE when it does
									// not; both count as a change.
									if (downloadState == CacheItem.CacheState.DOWNLOADED) {
										boolean isReallyCached = storageReadable && isCachedOnDisk( activity, cacheItem.fileName );
										if (isReallyCached) {
											activity.audioCacheService.setItemCached( url, true );
										} else {
											activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
										}
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED items are handed back to the download queue only for
								// downloadable, non-live items; re-queueing does not count as a
								// change.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload( item.uri );
									}
								} else {
									// A row still marked PLAYING or STREAMING while it is not the
									// service's current track, or the service plays another
									// playlist, is set to STOPPED.
									if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
										activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.STOPPED );
										changed = true;
									}
								}
							}
							// The current track's state comes from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped current track
							// keeps whatever the checks above left.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (currentService.isPlaying()) {
									if (currentService.isStreaming()) {
										activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.STREAMING );
									} else {
										activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.PLAYING );
									}
									changed = true;
								} else if (currentService.isPaused()) {
									activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.PAUSED );
									changed = true;
								}
							}
						}
					}
				} else {
					// Same disk reconciliation as above, without the queue and live-state steps
					// that need the audio service.
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem( i );
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem( url )) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );
								if (cacheItem.cached) {
									boolean exists = storageReadable && isCachedOnDisk( activity, cacheItem.fileName );
									if (!exists) {
										activity.audioCacheService.setItemCached( url, false );
										changed = true;
									}
								} else {
									CacheItem.CacheState downloadState = cacheItem.state;
									if (downloadState == CacheItem.CacheState.DOWNLOADED) {
										boolean isReallyCached = storageReadable && isCachedOnDisk( activity, cacheItem.fileName );
										if (isReallyCached) {
											activity.audioCacheService.setItemCached( url, true );
										} else {
											activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean( changed );
		}

		@Override
		protected final void onPostExecute( Object result ) {
			Boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Started each time the cache service connects, and cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * True while the track-info dialog is meant to be visible; saved across recreation and reset
	 * by its OK button or cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, saved in onSaveInstanceState and reapplied when the
	 * description is filled.
	 */
	int trackInfoScrollY;
	/**
	 * The running metadata load; cancelled in onDestroy and when the wait dialog is cancelled.
	 */
	TrackInfoTask2 trackInfoTask;
	/**
	 * Track whose info is being fetched; it is parcelled under "GettingTrackInfo" so a recreated
	 * activity restarts the wait dialog for it.
	 */
	AudioItem pendingTrack;

	/**
	 * Last text given to setTrackTitle, kept even with no view, compared against the no_track
	 * placeholder by the receiver and restored after recreation.
	 */
	String statusText;
	/**
	 * These six strings are what DIALOG_TRACK_INFO displays; each row is hidden when its string is
	 * empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * URL of the last stream whose info failed to load, written from the load listener's onError;
	 * isNewBadHtml uses it to skip an immediate retry of the same URL.
	 */
	volatile String lastBadHtml;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; only set for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * When true, playback of row 0 starts once both service and playlist are available, in
	 * onServiceConnected or refreshAdapter.
	 */
	private boolean autoPlayPending;

	private MenuItem refreshMenuItem;

	/**
	 * Display rotation at creation, or -1 when no display was returned.
	 */
	private int initialRotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
	 * whichever of onServiceConnected or refreshAdapter first has both service and playlist.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * Gives "radio_event": "Radio" lower-cased plus the "_event" suffix.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Radio68930_activity_title );

		// The stub is swapped for the radio_controls layout; with NO_ID the inflated root keeps
		// the id from that layout. A failed inflate hides the stub.
		ViewStub playerStub = (ViewStub) findViewById( R.id.music_controls );
		if (playerStub != null) {
			playerStub.setLayoutResource( R.layout.radio_controls );
			playerStub.setInflatedId( View.NO_ID );
			if (playerStub.inflate() == null) {
				playerStub.setVisibility( View.GONE );
			}
		}

		// Each button is looked up only if still null and then routed to onClick.
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if (playButton != null) {
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener( this );
		}

		if ( stopButton == null ) {
			stopButton = (ImageButton) findViewById( R.id.stop );
		}
		if (stopButton != null) {
			stopButton.setOnClickListener( this );
		}

		// Get the RecyclerView.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// Resolved once and reused as the app-name fallback when sharing.
		if (appLabelResId == -1) {
			appLabelResId = AppInfo.getAppNameResId( this );
		}

		boolean restoringTrackInfo;
		// Recreation: restore dialog state, the pending info request, status text and spinner
		// flags. A parcelled pending track counts as restoring the info dialog even when it was
		// not yet showing.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			pendingTrack = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingTrack != null ) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			// Put the saved status back on the title view immediately.
			if (statusText != null) {
				setTrackTitle( statusText );
			}

			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Row to auto-play, or -1 when the extra is absent.
			pendingAutoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		autoPlayPending = false;
		// The manager is already at work, so no second load is started. The expandable flag is
		// only recomputed on a fresh start, and the spinner is shown only while it is expanding.
		if (Radio68930_PlaylistManager.isLoadingOrExpanding( this )) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Radio68930_track_types, R.array.Radio68930_track_files );
			}
			if (Radio68930_PlaylistManager.isExpanding( this )) {
				showRefreshSpinner();
			}
		} else {
			// Extract or get the playlist
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio68930_track_types, R.array.Radio68930_track_files );
			if (playlistExpandable) {
				needRefreshAction = true;
				startLoadService( (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L );
			} else {
				// Fixed playlists are built synchronously from the four resource arrays with the
				// same path and id that expandPlaylist uses, then bound at once.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder( this );
				expander.path = "Radio68930/radio_playlist_378077_396765_68930";
				Playlist.PlaylistBuilder withResources = expander.fromResources( this, R.array.Radio68930_track_files, R.array.Radio68930_track_titles, R.array.Radio68930_track_descriptions, R.array.Radio68930_track_types );
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = getShuffleModeOrDefault();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				withResources.id = getClass().getName();
				playlist = withResources.build();
				refreshAdapter();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdHelper.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take colors from the toolbar theme.
		applyToolbarColor( -1 );
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * -1 means use the toolbar theme's primary color, when the theme attribute resolves; otherwise
	 * the given color is used. The accent is derived from the same theme with themeColor as
	 * fallback. The result tints play, pause and stop and colors the title and time text.
	 */
	private void applyToolbarColor( int color ) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor( ThemeUtils.getThemeStyle( this, toolbarTheme ) );
				themeColor = color;
			}
		} else {
			themeColor = color;
		}

		themeAccentColor = themeColor;

		int toolbarTheme = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
		if (toolbarTheme != 0) {
			themeAccentColor = ThemeUtils.getAccentColor( ThemeUtils.getThemeStyle( this, toolbarTheme ), themeColor );
		}

		ImageView playView = (ImageView) findViewById( R.id.play );
		if ( playView != null) {
			playView.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView pauseView = (ImageView) findViewById( R.id.pause );
		if (pauseView != null) {
			pauseView.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
		}

		TextView titleView = (TextView) findViewById( R.id.track_title );
		if (titleView != null) {
			titleView.setTextColor( themeColor );
		}

		TextView timeView = (TextView) findViewById( R.id.time_current );
		if (timeView != null) {
			timeView.setTextColor( themeColor );
		}

		ImageView stopView = (ImageView) findViewById( R.id.stop );
		if (stopView != null) {
			stopView.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Moves the local index first, even when later checks return early. It then needs the
	 * adapter's item and a bound service, hands the playlist over, starts the service's play
	 * action with TRACK_INDEX, and binds with the same intent when not yet bound.
	 */
	private void startPlayback( int selectedTrack ) {
		if (playlist != null) {
			playlist.setCurrentIndex( selectedTrack );
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem( selectedTrack ) : null;
		if (selectedItem == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		audioService.setPlaylist( playlist );
		audioService.playerType = 3;
		audioService.setAutoPlay( false );

		Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
		intent.putExtra( "com.mivorio.dev396765.app378077.extra.TRACK_INDEX", selectedTrack );

		startService( intent );

		// Clearing the cached view makes refreshNowPlaying write the new now-playing title, since
		// it only sets the title when this view is null.
		if (trackTitleView != null) {
			trackTitleView = null;
		}

		if (!serviceBound) {
			serviceBinding = true;
			bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
		} else {
			refreshNowPlaying();
		}
	}

	/**
	 * Binding link to AudioService, used both for status polling and for handing over the
	 * playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service ) {
			// Adopt the service and immediately reflect its state; a paused service gets the
			// blinking time.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshNowPlaying();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// Enforce onscreen paused state
						startBlink( Radio68930.this );
					}
				}
			}

			// Reconciles playlists: an empty service gets ours; a service already holding the same
			// playlist lends us its object, so both sides share one index and state; a different
			// playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
				} else {
					if ( playlist.isSamePlaylist( servicePlaylist ) ) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay( false );

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				// An auto-play request from the intent wins over autoPlayPending; each is consumed
				// once.
				if (pendingAutoPlayTrack >= 0) {
					startPlayback( pendingAutoPlayTrack );
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if ( autoPlayPending ) {
					startPlayback( 0 );
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected( ComponentName className ) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Binding link to AudioCacheService; each connect reloads the cache data and starts a fresh
	 * CacheSyncTask.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service ) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The current file is set before the load request, and the sync task starts after both
			// calls.
			audioCacheService.setCurrentFile( "audio_cache.dat" );
			audioCacheService.requestLoad( "Radio68930_cache.dat" );
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio68930.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected( ComponentName className ) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	private TrackInfoTask cacheListener;

	/**
	 * Needs both the animator and the time view; it always ends with the time visible, so a stop
	 * mid-blink cannot leave it hidden.
	 */
	static void stopBlink( Radio68930 activity ) {
		if (activity.blinkAnimator != null && activity.timeCurrentView != null) {
			activity.blinkAnimator.stop();
			activity.timeCurrentView.setVisibility( View.VISIBLE );
		}
	}

	static void startBlink( Radio68930 activity ) {
		if (activity.blinkAnimator != null) {
			activity.blinkAnimator.start();
		}
	}

	/**
	 * Each tick flips the time label between visible and invisible through timeVisible; the tick
	 * timing belongs to BlinkTimer.
	 */
	private BlinkTimer blinkAnimator = new BlinkTimer( new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility( (timeVisible) ? View.VISIBLE : View.INVISIBLE );
				timeVisible = !timeVisible;
			}
		}
	} );

	/**
	 * The only place the seek bar is looked up; it always leaves the seek bar at zero and the time
	 * text at "0:00".
	 */
	static void resetSeekBar( Radio68930 activity ) {
		if ( activity.seekBar == null ) {
			activity.seekBar = (SeekBar) activity.findViewById( R.id.seekbar );
		}
		if ( activity.seekBar != null ) {
			activity.seekBar.setProgress( 0 );
		}
		activity.setTimeText( "0:00" );
	}

	/**
	 * Nothing happens without a service or a list to merge. With a service playlist that matches
	 * the activity's, the index is kept; with a different playlist the method returns without
	 * handing anything over. Otherwise the current index is recovered and mergeWith replaces the
	 * service's playlist.
	 */
	static void syncPlaylistWithService( Radio68930 activity, Playlist mergeWith ) {
		if (activity.audioService == null || mergeWith == null) {
			return;
		}

		Playlist servicePlaylist = activity.audioService.getPlaylist();

		if (servicePlaylist != null) {
			Playlist.prepare();

			if (servicePlaylist.matches( activity.playlist )) {
				// Keep old one if playlist is the same as what we tried to get from the service
			} else {
				if (!servicePlaylist.isSamePlaylist( mergeWith )) {
					return;
				}
				// The service's index is trusted only if it points at the service's current item;
				// otherwise the item is searched in mergeWith by identity and then by URI.
				// Example: index 4 while the current item sits at 6 in the new list gives 6.
				int position = servicePlaylist.getCurrentIndex();
				if ( position == -1 || !AudioItem.areSame( servicePlaylist.getItem( position ), activity.audioService.getCurrentItem() ) ) {
					AudioItem currentItem = activity.audioService.getCurrentItem();
					if (currentItem != null) {
						position = mergeWith.indexOf( currentItem );
						if (position == -1) {
							position = mergeWith.indexOfUri( currentItem.uri );
						}
					} else {
						position = -1;
					}
				}
				if ( mergeWith.isValidIndex( position ) ) {
					mergeWith.setCurrentIndex( position );
				}
			}
			// Playback state is copied whenever the service had a playlist, so the screen shows
			// the service's real state.
			mergeWith.playbackState = activity.audioService.getPlaybackState();
		}

		activity.audioService.setPlaylist( mergeWith );
		activity.audioService.playerType = 3;
	}

	/**
	 * Play and pause swap visibility; pause shows only when update is true and the service holds
	 * this playlist.
	 */
	private void updateControls( boolean update ) {
		boolean playing = update && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if (playButton != null) {
			playButton.setVisibility( (playing) ? View.GONE : View.VISIBLE );
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if (pauseButton != null) {
			pauseButton.setVisibility( (playing) ? View.VISIBLE : View.GONE );
		}
	}

	/**
	 * bound is set on connect; binding marks a bindService call in flight. onStart skips binding
	 * when either is set, and onStop unbinds for either.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Only acts when the service holds this playlist. A position of -1 shows "0:00". While
	 * playing, any earlier progressUpdater post on the time view is removed before a new
	 * one-second post.
	 */
	private void refreshNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle( audioService.getNowPlayingText() );
				}
				int seekPosition = audioService.getPosition();
				setTimeText( (seekPosition != -1) ? TimeFormatter.format( seekPosition ) : "0:00" );
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks( progressUpdater );
						timeCurrentView.postDelayed( progressUpdater, 1000L );
					}
				}
			} else {
				setTimeText( "0:00" );
			}
			updateControls( audioService.isPlaying() );
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing and stops otherwise; it posts on
	 * the seek bar when known, else on the time view, and onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress( seekPosition );
						setTimeText( TimeFormatter.format( seekPosition ) );
					} else {
						seekBar.setProgress( seekPosition );
						setTimeText( "0:00" );
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText( TimeFormatter.format( seekPosition ) );
					} else {
						setTimeText( "0:00" );
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed( progressUpdater, 1000L );
					}
				}
			}
		}
	};

	/**
	 * The time view is looked up on first use; with no view the text is dropped.
	 */
	private void setTimeText( String timeText ) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById( R.id.time_current );
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText( timeText );
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the parts present, then appends the URI for remote
	 * items. Example: title "Song", artist "A", no album, year "1999", local gives "Song (A,
	 * 1999)". No title gives the URI alone.
	 */
	private String getListeningText( AudioItem item ) {
		String title = "";
		if ( item != null ) {
			if ( item.title != null && item.title.length() > 0 ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				title = item.title;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					title = item.uri;
				}
			}
		}

		// A non-empty result is wrapped in the listening_to format string; an empty one stays empty.
		return title.length() > 0 ? getString( R.string.listening_to, title ) : "";
	}

	/**
	 * statusText is updated even when no title view exists, so the text can be restored later.
	 */
	private void setTrackTitle( String title ) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if (trackTitleView != null) {
			trackTitleView.setText( title );
		}
	}

	/**
	 * True only with a bound service whose playlist is the same playlist as this screen's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	private ImageButton stopButton;

	private ImageButton playButton;

	private ImageButton pauseButton;

	@Override
	public void onClick( View view ) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra( "com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position );
				intent.putExtra( "com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3 );
				startService( intent );
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent( "Radio", "Play", "Radio68930" );
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
				startService( intent );
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( intent );
			} else {
				if (playlist != null) {
					playlist.advance( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleModeOrDefault();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			} else {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch ( mode ) {
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
			}
		}
	}

	/**
	 * These flags gate both which rows' menu items onCreateTrackMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * A stored PLAYLIST_MODE preference wins; without one the local playlist's mode is used, then
	 * the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleModeOrDefault() {
		String stored = getPrefs().getString( "PLAYLIST_MODE", null );
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf( stored ) : null;
		if ( mode == null ) {
			if ( playlist != null ) {
				return playlist.shuffleMode;
			}
			if ( audioService != null ) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Sets the mode on both the local and the service playlist objects, which may be the same
	 * object, then commits it synchronously under PLAYLIST_MODE and toasts when given text.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastIt ) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}
		if (toastIt != null && toastIt.length() > 0) {
			showToast( toastIt );
		}
	}

	/**
	 * Repeat goes through the service's setter and onto the local playlist, then is stored under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastIt ) {
		if (audioService != null) {
			audioService.setRepeatMode( repeatMode );
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		if (toastIt != null && toastIt.length() > 0) {
			showToast( toastIt );
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes; it is separate from
	 * getPreferences, which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences( "com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE );
	}

	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected( item );
		}

		int group = item.getGroupId();
		switch ( group ) {
			case 6: // track info
				// Stores the row as pendingTrack and shows the wait dialog; onPrepareDialog then
				// starts the matching loader.
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem( itemId );
					if (infoItem != null) {
						infoItem.type.isLiveStream();
						pendingTrack = infoItem;
						showDialog( DIALOG_WAIT_FOR_TRACK_INFO );
					}
				}
				return true;

			case 1: // set as ringtone
				// Writing system sound settings needs the write-settings permission; without it
				// the user is sent to the settings screen first.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setAudioAs( 1, itemId );
					} else {
						requestWriteSettingsPermission( 1, itemId );
					}
					return true;
				}
				break;

			case 2: // set as notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setAudioAs( 2, itemId );
					} else {
						requestWriteSettingsPermission( 2, itemId );
					}
					return true;
				}
				break;

			case 3: // set as alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setAudioAs( 3, itemId );
					} else {
						requestWriteSettingsPermission( 3, itemId );
					}
					return true;
				}
				break;

			case 4: // share
				// A share with no usable text falls back to "listening to" the app name; with no
				// playlist or item a toast explains why.
				if (shareAllowed) {
					Intent sendIntent = null;
					int message = 0;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem( itemId );
						if (shareItem != null) {
							String listeningTo = getListeningText( shareItem );
							if (listeningTo.length() == 0) {
								listeningTo = getString( R.string.listening_to, AppInfo.getAppName( this, appLabelResId ) );
							}
							sendIntent = new Intent( Intent.ACTION_SEND );
							sendIntent.setType( "text/plain" );
							sendIntent.putExtra( Intent.EXTRA_TEXT, listeningTo );
						} else {
							message = R.string.error_could_not_get_selected_item;
						}
					} else {
						message = R.string.error_no_playlist;
					}
					if (sendIntent != null) {
						startActivity( sendIntent );
						return true;
					}
					Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
				}
				break;

			case 11: // download and play
				// Downloads a non-live item and plays it when done. The play PendingIntent carries
				// the row, playlist id, manager prefix, optional title and a PendingIntent for the
				// manager's load of Radio68930_playlist.json.
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem( itemId );
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						// The two PendingIntents use separate IdGenerator request codes, so the
						// platform does not merge them into one.
						int pendingId = IdGenerator.next();
						Playlist current = playlist;
						String title = downloadItem.title;
						Intent playIntent = new Intent( "com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class );
						playIntent.putExtra( "com.mivorio.dev396765.app378077.extra.TRACK_INDEX", itemId );
						playIntent.putExtra( "com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3 );
						if (current != null) {
							playIntent.putExtra( "com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", current.id );
						}
						playIntent.putExtra( "com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68930_PlaylistManager.getActionPrefix() );
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra( "com.mivorio.dev396765.app378077.extra.TITLE", title );
						}
						Intent loadIntent = Radio68930_PlaylistManager.createLoadIntent( this, "Radio68930_playlist.json" );
						playIntent.putExtra( "com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );
						PendingIntent pendingIntent = PendingIntent.getService( this, pendingId, playIntent, 0 );
						if (pendingIntent == null) {
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							return true;
						}
						// With the cache service bound the download is requested directly;
						// otherwise the service is started with a DOWNLOAD intent holding the same
						// URI and autoplay intent.
						if (audioCacheService != null) {
							audioCacheService.download( downloadItem.uri, false, true, pendingIntent );
						} else {
							Intent intent = new Intent( "com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.mivorio.dev396765.app378077.extra.FROM_URI", downloadItem.uri );
							intent.putExtra( "com.mivorio.dev396765.app378077.extra.AUTOPLAY", true );
							intent.putExtra( "com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingIntent );
							startService( intent );
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent( "Radio", "Play", "Radio68930" );
						return true;
					}
				}
				break;

			case 12: // queue for download
				// Queueing only applies to downloadable, non-live items; without a bound cache
				// service a DOWNLOAD intent with AUTOPLAY false is sent instead.
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem( itemId );
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload( downloadItem.uri );
							return true;
						}
						Intent intent = new Intent( "com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "com.mivorio.dev396765.app378077.extra.FROM_URI", downloadItem.uri );
						intent.putExtra( "com.mivorio.dev396765.app378077.extra.AUTOPLAY", false );
						startService( intent );
						return true;
					}
				}
				break;

			case 13: // remove from download queue
				// Cancelling needs the bound cache service; otherwise nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem unQueueItem = playlist.getItem( itemId );
					if (unQueueItem != null) {
						audioCacheService.cancelDownload( unQueueItem.uri );
						return true;
					}
				}
				break;

			case 14:
			case 15: // play
				startPlayback( itemId );
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent( "Radio", "Play", "Radio68930" );
				return true;

			case 16: // pause
				// Pause and stop act only on the row the service is currently playing from this
				// playlist.
				if (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId )) {
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
					return true;
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId )) {
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
					return true;
				}
				break;

			case 18: // reset
				// For the current row the player is released and the stored progress zeroed; for
				// other rows only the progress is zeroed, which needs the cache service.
				if (audioService != null && playlist != null) {
					boolean needsRefresh = false;
					if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.setProgress( playlist.getUri( itemId ), 0 );
						}
						needsRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress( playlist.getUri( itemId ), 0 );
						needsRefresh = true;
					}
					if (needsRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19: // delete cached file
				// Deletes through the bound cache service or, when unbound, starts it with a
				// DELETE intent for the same URI.
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem( itemId );
					if (deleteItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached( deleteItem.uri );
							return true;
						}
						Intent intent = new Intent( "com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "com.mivorio.dev396765.app378077.extra.FROM_URI", deleteItem.uri );
						startService( intent );
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected( item );
		}
		return true;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if (requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS) {
			if (canWriteSettings()) {
				if ( pendingPermissionRequest != -1 && pendingPermissionTrack != -1 ) {
					setAudioAs( pendingPermissionRequest, pendingPermissionTrack );
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
	 */
	private Toast toast = null;
	private void showToast( String toastIt ) {
		if ( toastIt != null && toastIt.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if (toast != null) {
				toast.setText( toastIt );
				toast.show();
			}
		}
	}

	/**
	 * Before API 23 the permission is granted at install, so the check always passes there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite( this );
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * -1 means nothing pending; otherwise the action type (1 ringtone, 2 notification, 3 alarm)
	 * and the playlist row, kept across the permission screens.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Remembers the request and asks for confirmation; OK opens this package's write-settings page
	 * for REQUEST_CHANGE_SYSTEM_SETTINGS, while cancel or back clears the pending values.
	 */
	private void requestWriteSettingsPermission( int requestCode, int contextItem ) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = contextItem;
		showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick( DialogInterface dialogInterface, int button ) {
				switch ( button ) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						settingsIntent.setData( Uri.parse( "package:com.mivorio.dev396765.app378077" ) );
						startActivityForResult( settingsIntent, REQUEST_CHANGE_SYSTEM_SETTINGS );
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel( DialogInterface dialogInterface ) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		} );
	}

	/**
	 * Needs the storage write permission. Without it, the action type doubles as the permission
	 * request code, so onRequestPermissionsResult cases 1 to 3 map back to the same sound type.
	 * With it, the sound is set and the pending values cleared.
	 */
	private void setAudioAs( int actionType, int contextItem ) {
		pendingPermissionRequest = actionType;
		pendingPermissionTrack = contextItem;

		if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
				showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick( DialogInterface dialogInterface, int button ) {
						switch ( button ) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Radio68930.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE,
								}, pendingPermissionRequest );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialogInterface ) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				} );
			} else {
				ActivityCompat.requestPermissions( this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
				}, actionType );
			}
			return;
		}

		switch ( actionType ) {
			case 1:
				setAsRingtone( contextItem, RingtoneManager.TYPE_RINGTONE );
				break;

			case 2:
				setAsRingtone( contextItem, RingtoneManager.TYPE_NOTIFICATION );
				break;

			case 3:
				setAsRingtone( contextItem, RingtoneManager.TYPE_ALARM );
				break;

			default:
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Checks run in order: storage mounted, a playlist, a valid row, not a live stream, and a
	 * phone for ringtones. Only then does SetRingtoneService get the item, folder and type.
	 */
	private void setAsRingtone( int contextItem, int type ) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals( externalStorageState )) {
			Playlist currentPlaylist = playlist;
			if (currentPlaylist != null) {
				int index = contextItem;
				AudioItem ringtoneItem = currentPlaylist.isValidIndex( index ) ? currentPlaylist.getItem( index ) : null;
				if (ringtoneItem != null) {
					if (ringtoneItem.type.isLiveStream()) {
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
						return;
					}
					if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						return;
					}
					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", ringtoneItem );
					intent.putExtra( "com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type );
					startService( intent );
				} else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName( int setRingtone ) {
		int resId;
		switch ( setRingtone ) {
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
				throw new IllegalArgumentException( "Invalid type: " + setRingtone );
		}
		return getString( resId );
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showConfirmDialog( String toConfirm, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener ) {
		new android.support.v7.app.AlertDialog.Builder( this )
				.setMessage( toConfirm )
				.setPositiveButton(R.string.ok_button,  onClickListener )
				.setNegativeButton(R.string.cancel_button,  onClickListener )
				.setOnCancelListener( onCancelListener )
				.create()
				.show();
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}

		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean retainingInstance;

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

		if ( pendingTrack != null ) {
			outState.putParcelable( "GettingTrackInfo", pendingTrack );
		}

		outState.putString( "LastBad7Html", lastBadHtml );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePosition();

		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio68930_PlaylistManager.readStatus( this );
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startLoadService( 86400000L );
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent( "com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3 );
			bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );

		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			// The bind result becomes the flag, so a failed bind is tried again on the next start.
			cacheBound = bindService(cacheIntent, audioCacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev396765.app378077.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver( ringtoneReceiver, intentFilter );
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev396765.app378077.Radio68930.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "com.mivorio.dev396765.app378077.Radio68930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.mivorio.dev396765.app378077.Radio68930.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.mivorio.dev396765.app378077.Radio68930.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.mivorio.dev396765.app378077.Radio68930.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				localBroadcastManager.registerReceiver( playlistReceiver, intentFilter );
			}
		}

		refreshNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is saving or expanding.
		if (playlistExpandable) {
			if (!Radio68930_PlaylistManager.isSavingOrExpanding( this )) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService( audioServiceConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(audioCacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks( progressUpdater );
		}
		if (seekBar != null) {
			seekBar.removeCallbacks( progressUpdater );
		}
		stopBlink( this );
		if (trackTitleView != null) {
			trackTitleView = null;
		}
		if (seekBar != null) {
			seekBar = null;
		}
		hideRefreshSpinner();
	}

	/**
	 * Stores the first fully visible row, with -1 becoming 0, plus the playlist's playback state
	 * name and current index, in this activity's own preferences.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int curPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (curPosition == -1) {
				curPosition = 0;
			}

			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt( "listIndex", curPosition );
					if (playlist != null) {
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		// Supplies the layout the base activity uses for this screen.
		setContentView( com.mivorio.dev396765.app378077.R.layout.audio_main );
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	protected LinearLayoutManager layoutManager;

	int appLabelResId = -1;

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate( com.mivorio.dev396765.app378077.R.menu.radio_list_options_menu, menu );

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null ) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null ) {
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( menuInflater, menu, true );
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		return super.onPrepareOptionsMenu( menu );
	}

	// Permission request
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
		switch ( requestCode ) {
			case 1:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone( pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone( pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone( pendingPermissionTrack, RingtoneManager.TYPE_ALARM );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	private boolean shareMenuVisible = true;

	/**
	 * Created with the activity on the main thread, so its posts run there; loaders use it to swap
	 * dialogs.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * The path is resolved through the cache service; a null or empty path, or no cache service,
	 * reads as not cached.
	 */
	protected static boolean isCachedOnDisk( Radio68930 activity, String path ) {
		return activity.audioCacheService != null && path != null && path.length() > 0
				&& new File( activity.audioCacheService.getCachedPath( path ) ).exists();
	}

	private boolean timeVisible = false;

	/**
	 * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

	/**
	 * Request code for the write-settings screen; it is different from the permission codes 1 to
	 * 3.
	 */
	private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

	private AudioService audioService;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records the
	 * request so onCreateOptionsMenu can start it.
	 */
	protected void showRefreshSpinner() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	protected void hideRefreshSpinner() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		startProgressWhenReady = false;
	}

	private void showTrackInfo( final AudioItem track, final TrackMetadata2 trackInfo ) {
		// Called from the stream loader's listener; clears the task and pending track, then posts
		// to the main thread to replace the wait dialog with the info dialog.
		trackInfoTask = null;
		pendingTrack = null;
		if ( uiHandler != null ) {
			uiHandler.post( new Runnable() {
				@Override
				public final void run() {
					removeDialog( DIALOG_WAIT_FOR_TRACK_INFO );
					fillTrackInfo( Radio68930.this, track, trackInfo );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					Analytics.trackEvent( "Radio", "Show Track Info", isNewBadHtml( track.uri ) ? "Valid 7.html" : "Invalid 7.html" );
				}
			} );
		}
	}

	/**
	 * With real stream info the title becomes track title, a blank line, then song title. Example:
	 * "Station" and "Tune" give "Station", a blank line, then "Tune". The stats block lists online
	 * state, listeners, peak, max and bitrate. Empty info gives the title alone and no stats.
	 */
	static void fillTrackInfo( Radio68930 activity, AudioItem track, TrackMetadata2 trackInfo ) {
		String shoutcastBlurb;

		if ( trackInfo != null && trackInfo != TrackMetadata2.getEmptyStreamInfo() ) {
			String crLf = System.getProperty( "line.separator" );
			if ( trackInfo.getSongTitle().length() > 0 ) {
				activity.trackInfoTitle = track.title + crLf + crLf + trackInfo.getSongTitle();
			} else {
				activity.trackInfoTitle = track.title;
			}
			shoutcastBlurb = activity.getString( trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + crLf
					+ activity.getString( R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners ) + crLf
					+ activity.getString( R.string.metadata_peak_listeners, trackInfo.peakListeners ) + crLf
					+ activity.getString( R.string.metadata_max_listeners, trackInfo.maxListeners ) + crLf
					+ activity.getString( R.string.metadata_bitrate, trackInfo.bitrate );
		} else {
			activity.trackInfoTitle = track.title;
			shoutcastBlurb = "";
		}
		activity.trackInfoShoutcast = shoutcastBlurb;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = track.description;
	}

	/**
	 * Seeds the manager with an empty playlist carrying the same path and id as the fixed build,
	 * sends the four resource array ids and the file name, and asks it to save after expanding.
	 * The spinner runs until EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent( "com.mivorio.dev396765.app378077.Radio68930.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68930_PlaylistManager.class );
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder( this );
		expander.path = "Radio68930/radio_playlist_378077_396765_68930";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleModeOrDefault();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio68930_PlaylistManager.setCurrentPlaylist( expander.build() );
		intent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68930_track_files );
		intent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68930_track_titles );
		intent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68930_track_descriptions );
		intent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68930_track_types );
		intent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68930_playlist.json" );
		intent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( intent );

		showRefreshSpinner();
	}

	/**
	 * The intent holds only the file name; the playlist itself reaches the manager through
	 * setCurrentPlaylist, which must be called before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent( "com.mivorio.dev396765.app378077.Radio68930.PlaylistManager.action.SAVE", null, this, Radio68930_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68930_playlist.json" );
		Radio68930_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	/**
	 * The manager loads Radio68930_playlist.json and answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void startLoadService( long maxAge ) {
		Intent intent = new Intent( "com.mivorio.dev396765.app378077.Radio68930.PlaylistManager.action.LOAD", null, this, Radio68930_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68930_playlist.json" );
		intent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}

	@Override
	public final void onTrackClick( int id ) {
		// Negative row ids from the adapter are ignored.
		if (id < 0) {
			return;
		}
		startPlayback( id );
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent( "Radio", "Play", "Radio68930" );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public final void onCreateTrackMenu( ContextMenu menu, int id ) {
		if (playlist == null || !playlist.isValidIndex( id )) {
			return;
		}

		AudioItem audioItem = playlist.getItem( id );
		if (audioItem != null) {
			menu.setHeaderTitle( audioItem.title );
			menu.add( 6, id, 0, R.string.audio_context_menu_track_info );
		} else {
			menu.setHeaderTitle( com.mivorio.dev396765.app378077.R.string.audio_context_menu_title );
		}

		if (ringtoneAllowed) {
			if (hasPhone()) {
				menu.add( 1, id, 0, com.mivorio.dev396765.app378077.R.string.audio_context_menu_ringtone );
			}
		}

		if (notificationAllowed) {
			menu.add( 2, id, 0, com.mivorio.dev396765.app378077.R.string.audio_context_menu_notification_sound );
		}

		if (alarmAllowed) {
			menu.add( 3, id, 0, com.mivorio.dev396765.app378077.R.string.audio_context_menu_alarm_sound );
		}

		if (shareAllowed) {
			menu.add( 4, id, 0, com.mivorio.dev396765.app378077.R.string.audio_context_menu_share );
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAd = (LinearLayout) findViewById( com.mivorio.dev396765.app378077.R.id.contentAdLayout );
		AdHelper.loadBanner( this, contentAd );
	}

	@Override
	protected void onToolbarSwatchReady( int primaryColor, int textColor ) {
		if ( primaryColor != -1 ) {
			toolbarColor = primaryColor;
			LinearLayout tmpLayout = (LinearLayout) findViewById( R.id.music_controls );
			if (tmpLayout != null) {
				tmpLayout.setBackgroundColor( toolbarColor );
			}
		}

		applyToolbarColor( textColor );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = true;
		Intent intent;

		switch ( item.getItemId() ) {
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				break;

			// Playlist menu items

			case R.id.refresh:
				savePosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent( "Radio", "Refresh", "Radio68930" );
				Analytics.trackEvent( "Radio", "Refresh", null );
				break;

			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
				} else {
					handled = false;
				}
				break;

			case R.id.share: {
				String listeningTo = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) )) {
						listeningTo = getString( R.string.listening_to, title );
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						listeningTo = getListeningText( playlist.getCurrentItem() );
					}
				}
				if ( listeningTo.length() == 0 ) {
					listeningTo = getString( R.string.listening_to, AppInfo.getAppName( this, appLabelResId ) );
				}
				Intent sendIntent = new Intent( Intent.ACTION_SEND );
				sendIntent.setType( "text/plain" );
				sendIntent.putExtra( Intent.EXTRA_TEXT, listeningTo );
				startActivity( sendIntent );

				break;
			}
			default:
				handled = false;
				break;
		}

		if ( !handled ) {
			if (super.onOptionsItemSelected( item )) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );

		switch ( id ) {
			case DIALOG_WAIT_FOR_TRACK_INFO:
				if ( pendingTrack != null ) {
					final AudioItem track = pendingTrack;
					if ( track.type.isLiveStream() ) {
						boolean tryLoad = isNewBadHtml( track.uri );
						if ( tryLoad ) {
							pendingTrack = track;
							StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
								@Override
								public void onLoaded(TrackMetadata2 trackInfo) {
									showTrackInfo( track, trackInfo );
								}

								@Override
								public void onError(String url, int code) {
									lastBadHtml = url;
								}
							};
							StreamInfoTask task = new StreamInfoTask( listener );
							trackInfoTask = task;
							task.execute( new String[]{ track.uri } );
						} else {
							showTrackInfo( track, TrackMetadata2.getEmptyStreamInfo() );
						}
					} else {
						pendingTrack = track;
						// For file tracks the artist, album and year come from the metadata, or
						// stay empty when it is null; the stream stats field is always empty.
						MetadataCallback listener = new MetadataCallback() {
							@Override
							public void onMetadata(TrackMetadata metadata) {
								trackInfoTask = null;
								pendingTrack = null;
								removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
								trackInfoTitle = track.title;
								trackInfoArtist = metadata != null ? metadata.artist : "";
								trackInfoAlbum = metadata != null ? metadata.album : "";
								trackInfoYear = metadata != null ? metadata.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = track.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
								Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
							}
						};
						if ( track.isAsset() ) {
							MetadataLoadTask task = new MetadataLoadTask( listener );
							trackInfoTask = task;
							try {
								String url = track.uri;
								String folder = playlist != null ? playlist.folder : null;
								// An asset path is prefixed with the playlist folder when one is
								// set, for example folder "radio" and uri "a.mp3" give
								// "radio/a.mp3".
								String path = ( folder != null && !"".equals( folder ) ) ? folder + "/" + url : url;
								task.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if ( uiHandler != null ) {
									uiHandler.post( new Runnable() {
										@Override
										public void run() {
											removeDialog( DIALOG_WAIT_FOR_TRACK_INFO );
											fillTrackInfo( Radio68930.this, track, TrackMetadata2.getEmptyStreamInfo() );
											showingTrackInfo = true;
											showDialog( DIALOG_TRACK_INFO );
										}
									} );
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask( listener );
							trackInfoTask = task;
							task.execute( new String[]{ track.uri } );
						}
					}
				} else {
					// With no pending track the info dialog is shown with whatever fields are
					// already stored.
					if ( uiHandler != null ) {
						uiHandler.post( new Runnable() {
							@Override
							public void run() {
								removeDialog( DIALOG_WAIT_FOR_TRACK_INFO );
								showingTrackInfo = true;
								showDialog( DIALOG_TRACK_INFO );
							}
						} );
					}
					Analytics.trackEvent( "Radio", "Show Track Info", "Error (AudioItem null)" );
				}
				break;

			case DIALOG_TRACK_INFO:
				// Each field row, made of heading, divider and text, is shown only for non-empty
				// text; an empty title shows track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tmpText = (TextView) trackInfoView.findViewById( R.id.title_text );
					if (tmpText != null) {
						tmpText.setText( (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString( R.string.track_has_no_title ) );
					}
					View tmpHeading = trackInfoView.findViewById( R.id.artist_heading );
					View tmpView = trackInfoView.findViewById( R.id.artist_line );
					tmpText = (TextView) trackInfoView.findViewById( R.id.artist_text );
					if ( (trackInfoArtist != null) && trackInfoArtist.length() > 0 ) {
						if (tmpHeading != null) {
							tmpHeading.setVisibility( View.VISIBLE );
						}
						if (tmpView != null) {
							tmpView.setVisibility( View.VISIBLE );
						}
						if (tmpText != null) {
							tmpText.setText( trackInfoArtist );
							tmpText.setVisibility( View.VISIBLE );
						}
					} else {
						if (tmpHeading != null) {
							tmpHeading.setVisibility( View.GONE );
						}
						if (tmpView != null) {
							tmpView.setVisibility( View.GONE );
						}
						if (tmpText != null) {
							tmpText.setVisibility( View.GONE );
						}
					}
					tmpHeading = trackInfoView.findViewById( R.id.album_heading );
					tmpView = trackInfoView.findViewById( R.id.album_line );
					tmpText = (TextView) trackInfoView.findViewById( R.id.album_text );
					if ( (trackInfoAlbum != null) && trackInfoAlbum.length() > 0 ) {
						if (tmpHeading != null) {
							tmpHeading.setVisibility( View.VISIBLE );
						}
						if (tmpView != null) {
							tmpView.setVisibility( View.VISIBLE );
						}
						if (tmpText != null) {
							tmpText.setText( trackInfoAlbum );
							tmpText.setVisibility( View.VISIBLE );
						}
					} else {
						if (tmpHeading != null) {
							tmpHeading.setVisibility( View.GONE );
						}
						if (tmpView != null) {
							tmpView.setVisibility( View.GONE );
						}
						if (tmpText != null) {
							tmpText.setVisibility( View.GONE );
						}
					}
					tmpHeading = trackInfoView.findViewById( R.id.year_heading );
					tmpView = trackInfoView.findViewById( R.id.year_line );
					tmpText = (TextView) trackInfoView.findViewById( R.id.year_text );
					if ( (trackInfoYear != null) && trackInfoYear.length() > 0 ) {
						if (tmpHeading != null) {
							tmpHeading.setVisibility( View.VISIBLE );
						}
						if (tmpView != null) {
							tmpView.setVisibility( View.VISIBLE );
						}
						if (tmpText != null) {
							tmpText.setText( trackInfoYear );
							tmpText.setVisibility( View.VISIBLE );
						}
					} else {
						if (tmpHeading != null) {
							tmpHeading.setVisibility( View.GONE );
						}
						if (tmpView != null) {
							tmpView.setVisibility( View.GONE );
						}
						if (tmpText != null) {
							tmpText.setVisibility( View.GONE );
						}
					}
					tmpHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
					tmpView = trackInfoView.findViewById( R.id.shoutcast_line );
					tmpText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
					if ( (trackInfoShoutcast != null) && trackInfoShoutcast.length() > 0 ) {
						if (tmpHeading != null) {
							tmpHeading.setVisibility( View.VISIBLE );
						}
						if (tmpView != null) {
							tmpView.setVisibility( View.VISIBLE );
						}
						if (tmpText != null) {
							tmpText.setText( trackInfoShoutcast );
							tmpText.setVisibility( View.VISIBLE );
						}
					} else {
						if (tmpHeading != null) {
							tmpHeading.setVisibility( View.GONE );
						}
						if (tmpView != null) {
							tmpView.setVisibility( View.GONE );
						}
						if (tmpText != null) {
							tmpText.setVisibility( View.GONE );
						}
					}
					tmpHeading = trackInfoView.findViewById( R.id.description_heading );
					tmpView = trackInfoView.findViewById( R.id.description_line );
					tmpText = (TextView) trackInfoView.findViewById( R.id.description_text );
					if ( (trackInfoDescription != null) && trackInfoDescription.length() > 0 ) {
						if (tmpHeading != null) {
							tmpHeading.setVisibility( View.VISIBLE );
						}
						if (tmpView != null) {
							tmpView.setVisibility( View.VISIBLE );
						}
						if (tmpText != null) {
							tmpText.setText( trackInfoDescription );
							tmpText.setVisibility( View.VISIBLE );
							// Restores the saved scroll after layout. This only happens when a
							// description is shown, and the early return skips the final break.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
							if (scrollView != null) {
								scrollView.post( new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
							return;
						}
					} else {
						if (tmpHeading != null) {
							tmpHeading.setVisibility( View.GONE );
						}
						if (tmpView != null) {
							tmpView.setVisibility( View.GONE );
						}
						if (tmpText != null) {
							tmpText.setVisibility( View.GONE );
						}
					}
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog;
		switch ( id ) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

				dialog = new android.support.v7.app.AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton(R.string.ok_button,  new DialogInterface.OnClickListener() {
							@Override
							public final void onClick( DialogInterface dialogInterface, int item ) {
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel( DialogInterface dialogInterface ) {
								showingTrackInfo = false;
							}
						} )
						.create();
				break;

			case DIALOG_WAIT_FOR_TRACK_INFO:
				ProgressDialog loadingDialog = new ProgressDialog( this );
				loadingDialog.setMessage( getString( com.mivorio.dev396765.app378077.R.string.getting_track_info ) );
				loadingDialog.setIndeterminate( true );
				loadingDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialogInterface ) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog( DIALOG_WAIT_FOR_TRACK_INFO );
						}
					}
				} );
				dialog = loadingDialog;
				break;

			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}

	private boolean isNewBadHtml( String url ) {
		// True for a non-null URL other than the one that last failed, so a failing stream is not
		// retried at once.
		return url != null && !url.equals( lastBadHtml );
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( com.mivorio.dev396765.app378077.R.array.activity_000_classes );
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable( this, "material" );
	}

	// Handle custom window/status/navigation bar color
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Radio68930_activity_title );
	}

	/**
	 * Shared with the receivers, the cache sync task and the service connection, which may replace
	 * it with the service's object.
	 */
	private Playlist playlist;
	/**
	 * Reloaded from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
	 * listIndex. Auto-play starts when the service is stopped, or paused on another playlist,
	 * because && binds tighter than ||. A pending intent track is consumed even when playback does
	 * not start.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, com.mivorio.dev396765.app378077.R.layout.audio_list_row_radio68930 ) );
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist( playlist );
			}
		}
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if (prefs != null) {
			int position = prefs.getInt( "listIndex", 0 );
			if (layoutManager != null) {
				layoutManager.scrollToPosition( position );
			}
		}
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					startPlayback( pendingAutoPlayTrack );
				}
				pendingAutoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					startPlayback( 0 );
				}
			}
			autoPlayPending = false;
		}
	}
}
