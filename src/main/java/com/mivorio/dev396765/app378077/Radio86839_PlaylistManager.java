/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status string kept in private shared
 * preferences. A load reads a file through a PlaylistLoader and, if it is fresh enough, stores the
 * result as the static current playlist. An expand builds a new playlist from that current
 * playlist plus four string-array resources, and can then save it. A save writes the current
 * playlist to a named file. Cancel requests are caught in onStartCommand on the main thread, which
 * flags the loader, the builder and this instance so the running work can stop.
 */
package com.mivorio.dev396765.app378077;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio86839_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers through the static accessors; replaced after each
	 * successful load or expansion, and read by expand and save requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus; the static status queries have no instance, so
	 * they read the stored copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in a field so that onStartCommand and onDestroy can reach the loader in use; saves
	 * replace it as well as loads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request and never cleared for the life of this instance, so later requests
	 * handled by the same instance also see it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio86839_PlaylistManager() {
		super("Radio86839_PlaylistManager");
	}

	// Tell service to load a playlist
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio86839_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of zero turns off the staleness check in loadPlaylist, so any readable
		// file is accepted.
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// Load playlist from file read
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Stays null on cancellation, loader failure, staleness or an I/O error; in the first two
		// cases the status is left as the caller set it.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
					// start, age is 90000000, which is over the limit, so the status is STALE and
					// null is returned; a timestamp later than start gives a negative age, which
					// also counts as stale.
					final long age = start - loader.timestamp;
					if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before onHandleIntent stores this playlist as
						// current.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return playlist;
	}

	// Create a shared preferences object for loading/saving playlist
    private SharedPreferences getPlaylistPreferences(ContextWrapper context) {
    	return context.getSharedPreferences("com.mivorio.dev396765.app378077.Radio86839.PlaylistManager", Context.MODE_PRIVATE);
    }

    // Get the current status of playlist loading/saving process
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	// Reads the same preferences file that setStatus writes, so the result is the latest
    	// status committed by any instance, or UNKNOWN when nothing has been stored yet.
    	SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app378077.Radio86839.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains("STATUS")) {
        		result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return result;
    }

    // Prefix of action names in this package
    public static String getActionPrefix() {
    	return "com.mivorio.dev396765.app378077.Radio86839.PlaylistManager.";
    }

    // Get currently loaded playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Set the current loaded playlist
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

    // Cancel requests are handled here, before they reach the handler thread
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread as soon as the intent arrives, while onHandleIntent would
    	// only see a cancel after the current request finished; the cancel intent is still passed
    	// to super and is ignored later.
    	if (intent!=null) {
    		final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	            if (loader!=null)
	            	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            if (expander!=null)
	            	expander.cancel();
	            stopSelf();
	        }
    	}
        return super.onStartCommand(intent, flags, startId);
    }

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// An expansion counts as both saving and loading.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	// Save the playlist to file
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if ((playlist!=null) && (filename!=null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader; while the status is SAVING, onDestroy does not mark this
			// loader cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader!=null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent r = new Intent();
					r.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
					r.addCategory(Intent.CATEGORY_DEFAULT);
					r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(r);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Set the current status of playlist loading/saving process
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getPlaylistPreferences(this);
	    if (prefs!=null) {
	    	final SharedPreferences.Editor editor = prefs.edit();
	        if (editor!=null) {
	            editor.putString("STATUS", newStatus.name());
	            // commit writes at once, so getStatus sees the new value as soon as this returns.
	            editor.commit();
	        }
        }
	}
    // Broadcast an "in error" state, detailing where the error took place
	private void broadcastError(String filename, String playlistId) {
		Intent r = new Intent();
		r.setAction(getActionPrefix()+"broadcast.ERROR");
		r.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which stage failed, for example CANCELLED_LOADING or
		// ERROR_EXPANDING.
		r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null)
			r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
		if (playlistId!=null)
			r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(r);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// We use the local version so no events are broadcast to other apps
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any load or expansion still in progress
		if ((status!=PlaylistStatus.SAVING) && (loader!=null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if ((expander!=null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * The static initializer calls getActionPrefix, which returns a constant, so these match the
	 * prefix used for broadcast actions.
	 */
	private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is 86400000 ms (24 hours); createLoadIntent
				// always sets 0 instead.
				long maxAge = intent.getLongExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename==null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING through the error broadcast, not PLAYLIST_NOT_LOADED.
					if (cancelled || ((loader!=null) && loader.isCancelled())
							|| ((expander!=null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist == null) {
						Intent r = new Intent();
						r.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
						r.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader failed without throwing.
						r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
						r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(r);
						return;
					} else if (playlist != null) {
						Intent r = new Intent();
						r.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
						r.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers can read it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
						r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(r);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String sourceId = source.id;
			    // Each id defaults to 0 when its extra is missing; all four arrays are passed
			    // together to addTracks.
			    int files_res_id = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 0);
			    int titles_res_id = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 0);
			    int descriptions_res_id = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    int track_types_res_id = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
				// An empty filename turns off the save, but a null one does not, and savePlaylist
				// then reports ERROR_SAVING.
				boolean doSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source!=null) {
					Resources res = getResources();
					if (res != null) {
						// The builder starts from the source's id and title; the description and
						// image are copied below.
						expander = new Playlist.PlaylistBuilder(source.id, source.title);
						if (expander != null) {
							String files[] = res.getStringArray(files_res_id);
							String titles[] = res.getStringArray(titles_res_id);
							String descriptions[] = res.getStringArray(descriptions_res_id);
							String track_types[] = res.getStringArray(track_types_res_id);
							expander.title = source.title;
							expander.description = source.description;
							expander.imageUrl = source.imageUrl;
							playlist = expander.addTracks(files, titles, descriptions, track_types).build();
						}
					}
				}
				// A cancel that arrives during the build shows up here through the builder, even
				// if a playlist was already built.
				if ((expander!=null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent r = new Intent();
						r.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
						r.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source as current, so a later save
						// request writes the expanded version.
						currentPlaylist = playlist;
						r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(r);
					}
					if (doSaveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so receivers get that before
						// PLAYLIST_SAVED or the save error.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before the playlist is read; savePlaylist sets SAVING again if its input is
				// valid.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Currently handled in onStartCommand
			}
		}
	}
	
}
