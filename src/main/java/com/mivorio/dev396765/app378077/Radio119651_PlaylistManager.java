/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in the
 * volatile field and in private shared preferences, so static readers such as readStatus and
 * isExpanding can query it without a service instance. A successful load stores its result in the
 * static currentPlaylist. Expanding rebuilds that playlist with tracks from string-array
 * resources, and saving writes the current playlist. A CANCEL intent is handled on the main thread
 * in onStartCommand, which sets flags that the worker checks after loading or building.
 */
package com.mivorio.dev396765.app378077;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app378077.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app378077.Playlist.PlaylistLoader;
import com.mivorio.dev396765.app378077.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio119651_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that both setStatus and readStatus use, so the two must keep
	 * using this same constant.
	 */
	private static final String SHARED_PREFS_ID = "com.mivorio.dev396765.app378077.Radio119651.PlaylistManager";
	
    /**
     * Request actions dispatched by onHandleIntent; CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.action.CANCEL";
    
    // Local broadcasts
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev396765.app378077.Radio119651.PlaylistManager.broadcast.ERROR";
    
    // Extras
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Each of these holds the resource id of a string array; a missing extra reads as 0, which
     * Resources.getStringArray rejects with NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREF_STATUS = "STATUS";

    /**
     * Static so that the result of one request is still there for the next, even across service
     * instances; it is set by load and expand and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker; nothing here resets it, so
	 * it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

    public Radio119651_PlaylistManager() {
        super("Radio119651_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; the stored preference keeps whatever the last
        // instance wrote.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Receivers get the current status name, so they can tell which failure happened; the filename
     * and id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);    	
    }
    
    // Clients call this to load a playlist.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio119651_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so loads from this intent
        // accept any file timestamp; without the extra, onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    // Loads a playlist from a file; returns null if it is stale, cancelled or could not be read.
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	playlistLoader = new PlaylistLoader();
    	Playlist playlist = null;
    	if (playlistLoader != null) {
            try {
            	// The time is taken before load, so the time spent reading does not add to the
            	// computed age.
            	long timeNow = System.currentTimeMillis();
            	playlistLoader.load(this, filename);
            	// If the loader was cancelled or failed without throwing, no status is set here,
            	// so the status stays LOADING and null is returned.
            	if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                	long age = timeNow - playlistLoader.timestamp;
                	// For example, with the one-day default of 86,400,000 ms, a file stamped 25
                	// hours ago gives an age of 90,000,000 ms and is STALE, as is any timestamp in
                	// the future, which gives a negative age.
                	if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                    	setStatus(PlaylistStatus.STALE);
                    	return null;
                	}
                	// The playlist is read only after the age test passes, so a stale file is
                	// never parsed.
                	playlist = playlistLoader.readPlaylist(this);
                	setStatus(PlaylistStatus.FRESH);
                	// AudioService hears about the playlist before onHandleIntent stores it and
                	// broadcasts PLAYLIST_LOADED.
                	AudioService.onPlaylistLoaded(playlist);
    			}
    		}
            catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }

    // Returns the status of the latest event. The status is kept in shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_ID, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		// The contains check makes a missing key read as UNKNOWN; a stored name that is not a
    		// PlaylistStatus constant would make valueOf throw IllegalArgumentException.
    		result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
    public static String getActionPrefix() {
        // Yields the same prefix that the action and broadcast constants start with.
        return "com.mivorio.dev396765.app378077." + "Radio119651" + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;    	
    }
    
    // Saves a playlist to a file having a given name and broadcasts the result.
    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// Returning here skips the error reporting below; an IOException falls through
					// to it.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    // Another static "getter". Returns the current playlist.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Another static "getter". Returns true if the most recent activity was expanding a
	// playlist.
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Another static "getter". Returns true if the most recent activity was loading or
	// expanding a playlist.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// Another static "getter". Returns true if the most recent activity was saving or
	// expanding a playlist.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so by the time this returns, readStatus called from another
	 * thread already sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_ID, Context.MODE_PRIVATE);
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(PREF_STATUS, newStatus.name());
        		editor.commit();
        	}
    	}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this; the service lifecycle runs onCreate before any
		// onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// Cancel any ongoing processes
		
		// If not saving, cancel loading
		if (status != PlaylistStatus.SAVING) {
			// While saving, the loader is the one writing the playlist, so it is left to finish.
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = LoadState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Each branch records a starting status first, so readers see LOADING, EXPANDING or
			// SAVING while the work runs.
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// The load counts as cancelled if the service flag is set, the loader was
					// cancelled, or an expander left over from an earlier request reports
					// cancellation.
					if (!cancelled
					&& !(playlistLoader != null && playlistLoader.isCancelled())
					&& !(playlistExpander != null && playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast that the playlist was loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only after a successful load
								// that was not cancelled.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Broadcast that the playlist was not loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING when the loader failed without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} 
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A missing or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist stored by an earlier load or expand; without one, the
				// branch near the end reports ERROR_EXPANDING with no id.
				Playlist unexpandedPlaylist = getCurrentPlaylist();
				if (unexpandedPlaylist != null) {
				String unexpandedPlaylistId = unexpandedPlaylist.id;
				final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int resIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test; savePlaylist then reports ERROR_SAVING
				// for it.
				final boolean doSave = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist playlist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
					return;
				}
				else {
					if (unexpandedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new builder keeps the stored playlist's id and title and copies
							// its author, category, description and image URL, so only the track
							// list changes.
							playlistExpander = new PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (playlistExpander != null) {
									String[] files = res.getStringArray(resIdFiles);
									String[] titles = res.getStringArray(resIdTitles);
									String[] descriptions = res.getStringArray(resIdDescriptions);
									String[] trackTypes = res.getStringArray(resIdTypes);
									playlistExpander.author = unexpandedPlaylist.author;
									playlistExpander.category = unexpandedPlaylist.category;
									playlistExpander.description = unexpandedPlaylist.description;
									playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
									playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Cancellation is checked after build, so a cancel that arrives during the build
				// discards its result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				}
			else {
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
                	// AudioService is told before the stored playlist is replaced and
                	// PLAYLIST_EXPANDED is sent.
                	AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// Broadcast that the playlist was expanded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			setCurrentPlaylist(playlist);
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (doSave) {
						// The save runs in the same worker call after the expanded broadcast, so
						// the status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				}
			}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid, and sets ERROR_SAVING
				// otherwise.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread even while the worker is busy, so a cancel takes effect at
		// once instead of waiting in the queue.
		if (intent != null
		&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation of any
			// pending or running work.
			stopSelf();
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
