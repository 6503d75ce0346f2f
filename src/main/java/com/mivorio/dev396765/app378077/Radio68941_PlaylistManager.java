/*
 * Runs as a background service that handles load, expand and save requests for playlists, one
 * queued intent at a time on the worker thread. The current playlist is shared through a static
 * field. It is replaced after a successful load or expand, and it is what an expand or save works
 * on. Each step writes its status both to a volatile field and to shared preferences, so other
 * components can poll it through getStatus, and ends with a local broadcast carrying the filename,
 * playlist id or status. A cancel request arrives through onStartCommand on the main thread and
 * marks the running loader or expander as cancelled, and onHandleIntent checks for that after each
 * long step.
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

public class Radio68941_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PREFERENCE_FILE = "com.mivorio.dev396765.app378077.Radio68941.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";
	
	/**
	 * Static so it outlives a single service instance and can be read and set by other classes; a
	 * load or an expand replaces it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last persisted by setStatus; broadcast status extras are read from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the load or save in progress, so cancel and onDestroy can reach it from
     * the main thread; volatile for that cross-thread access.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    
	/**
	 * Every ACTION_ string starts with this prefix; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.";
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the status that setStatus persisted with name(), so valueOf maps it back to the same
	 * constant; with no stored key the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
        	 if (prefs.contains(PREFERENCE_KEY_STATUS)) {
             	status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
             }
        }
        
        return status;
    }
	
	static boolean isExpanding(ContextWrapper context) {
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
    }
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
    }
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
    }
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio68941_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); //By default load the playlist regardless of age
        return intent;
	}

	public Radio68941_PlaylistManager() { 
		super("Radio68941_PlaylistManager");		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader field also holds the loader used for saving, so the SAVING check leaves a
		// save in progress to finish while a pending or running load is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
	      
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always supplies 0 here, so the one-day default applies only to
				// load intents built elsewhere without this extra.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000l); //By default a playlist older than one day is stale
				if ((filename != null) && (!("".equals(filename)))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel overrides whatever loadPlaylist returned, even a loaded playlist,
					// and reports CANCELLED_LOADING instead.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {	
						if (playlist != null) {
							
							Intent loadedIntent = new Intent();
			    			loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
			    			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// Set before the broadcast is sent, so receivers that call
			    			// getCurrentPlaylist see the new playlist.
			    			currentPlaylist = playlist;
			    			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			    			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    			broadcastManager.sendBroadcast(loadedIntent);
							
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when the
						// loader returned early on cancel.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		    			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		    			broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// An expansion works only on a playlist that is already current, so a load must
				// have succeeded first; otherwise this path reports ERROR_EXPANDING with no id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					// All four array ids must be supplied: 0 is not a valid resource id, and
					// getStringArray throws for an id that does not exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A missing filename (null) still reads the save flag, and savePlaylist then
					// rejects it with ERROR_SAVING; only an empty filename turns saving off.
					if (!("".equals(filename))) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistToExpand.id);
	        			return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
		        			// Stored in the field rather than a local, so a cancel arriving during
		        			// addTracks or build can call expander.cancel().
		        			expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] fileStrings = res.getStringArray(filesResId);
								String[] titleStrings = res.getStringArray(titlesResId);
								String[] descriptionStrings = res.getStringArray(descriptionsResId);
								String[] trackTypeStrings = res.getStringArray(trackTypesResId);
								// The new builder keeps the original playlist's title,
								// description, type and track type, so only the tracks come from
								// the resource arrays.
								expander.title = playlistToExpand.title;
								expander.description = playlistToExpand.description;
								expander.type = playlistToExpand.type;
								expander.trackType = playlistToExpand.trackType;
								expandedPlaylist = expander.addTracks(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
							}
						}
					}
					// A result built after cancel() was called is discarded.
					if (expander != null) {
						if (expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        			broadcastError(null, playlistId);
		        			return;
						}
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before listeners get
						// the broadcast, and currentPlaylist is swapped so a later save writes the
						// expanded version.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
			    			expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			    			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			currentPlaylist = expandedPlaylist;
			    			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    			broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever is current at the moment this intent runs, not the playlist that
				// was current when the intent was sent.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null, without changing status, when the loader was cancelled or failed, so status
	 * remains LOADING. It returns null with STALE when the saved copy is too old, and null with
	 * NOT_FOUND or ERROR_LOADING on an exception. A playlist is returned only with FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {	
				// Taken before load() so the time spent reading doesn't count toward the age.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return playlist;
				}
				if (loader.hasFailed()) {
					return playlist;
				}
				// Example: with maxAgeMillis 86,400,000 (one day) and a playlist saved 25 hours
				// ago, age is 90,000,000, which is more than one day, so the result is STALE. A
				// negative age means the stored timestamp lies in the future, and it is also
				// treated as stale. A maxAgeMillis of 0 or less skips the check.
				long age = timestamp - loader.timestamp;
				if (maxAgeMillis > 0) {
					if ((age < 0) || (age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
	    return playlist;
	}
	
	/**
	 * Null playlist, null or empty filename, and IOException all end at ERROR_SAVING and an error
	 * broadcast; only success returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave != null) && (filename != null) && (!("".equals(filename)))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
	    			savedIntent.setAction(ACTION_PLAYLIST_SAVED);
	    			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			savedIntent.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(savedIntent);
	    			return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
    /**
     * commit() writes synchronously, so a getStatus call made right after this returns already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
            	edit.putString(PREFERENCE_KEY_STATUS, s.name());
                edit.commit();
            }
        }
    }
	
	/**
	 * The status extra is read from the field, so callers set the failure status before calling
	 * this; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
