/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Progress is kept twice: in the volatile
 * status field, and through setStatus as a "STATUS" string in private shared preferences, which
 * the static helpers read back so other components can check state. A successful load or expand
 * stores its result in the static currentPlaylist, and later expand and save requests use that as
 * their input, so a load must succeed before either can work. Cancel intents are caught in
 * onStartCommand before they are queued, and they flag the running loader or builder.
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

public class Radio119644_PlaylistManager extends IntentService {

	/**
	 * Name of the shared-preferences file that holds the persisted status; getStatus and setStatus
	 * must both use it.
	 */
	static final String PreferencesId = "com.mivorio.dev396765.app378077.Radio119644.PlaylistManager";

    // Actions handled by this service
    private static final String ACTION_LOAD  = "com.mivorio.dev396765.app378077.Radio119644.PlaylistManager.action.LOAD";
    /**
     * EXPAND rebuilds the current playlist from string-array resources, SAVE writes the current
     * playlist to a file, and CANCEL is acted on in onStartCommand rather than in onHandleIntent.
     */
    private static final String ACTION_EXPAND  = "com.mivorio.dev396765.app378077.Radio119644.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE  = "com.mivorio.dev396765.app378077.Radio119644.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL  = "com.mivorio.dev396765.app378077.Radio119644.PlaylistManager.action.CANCEL";

    /**
     * These are sent only through LocalBroadcastManager and each carries CATEGORY_DEFAULT, so a
     * receiver's filter must be registered locally and must accept that category.
     */
    private static final String BROADCAST_LOADED = "com.mivorio.dev396765.app378077.Radio119644.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without cancellation; its status extra gives
     * the reason, such as NOT_FOUND or STALE, or LOADING when the loader failed without throwing.
     */
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev396765.app378077.Radio119644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev396765.app378077.Radio119644.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev396765.app378077.Radio119644.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app378077.Radio119644.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys leave out the Radio119644 segment, so they do not start with getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by the expand action, and ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives a single intent and a single service instance within the process;
     * expand and save read it as their input.
     */
    static private Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a cancel intent and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the latest status; onDestroy and the broadcasts read this, while other
	 * components read the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static public String getActionPrefix() {
		// Get the prefix for all actions
		return "com.mivorio.dev396765.app378077.Radio119644.PlaylistManager.";
	}
	
    /**
     * Builds a load request to pass to Context.startService. Max age is set to 0 here, so loads
     * started this way skip the staleness check and never get the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD,
                					  null,
                					  context,
                					  Radio119644_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME,
                   filename);
        
        // Record max age of playlist file in msecs -- 0 means no stale check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);        
 
        return intent;
    }

    /**
     * Replaces the current playlist directly, without changing status or sending a broadcast.
     */
    static void setLastPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // Return the last fully loaded playlist
    static Playlist getLastPlaylist()
    {
        return currentPlaylist;
    }

    // Status findings
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        // Falls back to UNKNOWN when the key is absent; Enum.valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PreferencesId, Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                     PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return result;
    }

	/**
	 * Reads only the persisted status, so a value left by a process that stopped mid-expand still
	 * reads as EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
    {
    	return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
		PlaylistStatus current = getStatus(wrapper);
    	return current == PlaylistStatus.LOADING ||
               current == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
		PlaylistStatus current = getStatus(wrapper);
    	return current == PlaylistStatus.SAVING ||
               current == PlaylistStatus.EXPANDING;
    }

    /**
     * The system creates the service through this no-argument constructor; the string names the
     * IntentService worker thread.
     */
    public Radio119644_PlaylistManager() {
        super("Radio119644_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Created here, not in the constructor, because the service context is only usable once
        // onCreate runs; every broadcast helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread while the worker may still be inside onHandleIntent, so it only
     * flags the loader and builder. The loader is spared during SAVING because savePlaylist writes
     * through that same field.
     */
    @Override
    public void onDestroy()
    {
		// Stop a running loader, unless we are saving
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null &&
				(loader.isPending() || loader.isRunning()))
		    {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;	
		    }
		}

		// Stop a running builder
	    if (builder != null &&
	    	(builder.isPending() || builder.isRunning()))
	    {
	    	builder.cancel();	
	    }
    	
        super.onDestroy();
    }
 
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // The intent here should be for a full playlist load operation
            if (ACTION_LOAD.equals(action)) {
            	
                // Mark status as loading
                setStatus(PlaylistStatus.LOADING);

                // The 24-hour default, 86,400,000 ms, applies only when the extra is missing.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Default to 24 hours
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                
                // Load playlist
                Playlist playlist = null;
                
                // A null or empty filename fails at once with ERROR_LOADING; for null, the error
                // broadcast carries no filename extra.
                if (filename != null &&
                    !"".equals(filename))
                {
                	playlist = loadPlaylistFile(filename, maxAge);
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                    return;
                }

                // Checked after loading because a cancel can arrive from the main thread at any
                // point; any flag set, including one left on the builder by an earlier expand in
                // this instance, reports CANCELLED_LOADING, and a playlist that was read is
                // neither broadcast nor stored.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (builder != null && builder.isCancelled()))
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                }
                else
                {
                	// Status here is whatever loadPlaylistFile left: NOT_FOUND, STALE,
                	// ERROR_LOADING, or still LOADING.
                	if (playlist == null)
                	{
                		Intent broadcast = new Intent();

                		broadcast.setAction(BROADCAST_NOT_LOADED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		broadcast.putExtra(EXTRA_STATUS, status.name());
                		broadcast.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(broadcast);
                	}
                	else
                	{
                		// Status stays FRESH from loadPlaylistFile, and this call also makes the
                		// playlist the current one.
                		broadcastPlaylistLoaded(filename, playlist);
                	}
                }
            }
            
            // The intent here should be for a full playlist expand operation
            else if (ACTION_EXPAND.equals(action)) {
            	
                // Mark status as expanding
                setStatus(PlaylistStatus.EXPANDING);

                // Start from the last loaded playlist
                Playlist source = Radio119644_PlaylistManager.currentPlaylist;
                
                // Is there no playlist to expand?
                if (source == null)
                {
                	// Expansion needs a playlist from an earlier load or expand; with none there
                	// is no id, so the error broadcast carries neither extra.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                    return;
                }

                // Taken before building so that the cancel and failure broadcasts below can name
                // the playlist.
                String playlistId = source.id;
                
                // Each id defaults to 0, and Resources.getStringArray throws NotFoundException for
                // an id with no array, so all four extras must be set.
                int intFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int intTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int intDescriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int intTrackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off; a null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfter = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                   false);
                
                Playlist expanded = null;
                
                // Checked once before building; a cancel that arrives during the build is caught
                // by builder.isCancelled() below.
                if (cancelled)
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, source.id);
                    return;
                }
                else if (source != null)
                {
	                Resources resources = getResources();

	                if (resources != null)
	                {
		                String[] files;
		                String[] titles;
		                String[] descriptions;
		                String[] trackTypes;
		
		                // Assigned to the field before use so onStartCommand and onDestroy can
		                // cancel it mid-build. The new playlist keeps the source id and title and
		                // copies folder, description, image URL and author, while its tracks come
		                // from the four resource arrays.
		                builder = new Playlist.PlaylistBuilder(source.id,
		                                              source.title);
		                
		                if (builder != null)
		                {
		                    files = resources.getStringArray(intFilesResID);
		                    titles = resources.getStringArray(intTitlesResID);
		                    descriptions = resources.getStringArray(intDescriptionsResID);
		                    trackTypes = resources.getStringArray(intTrackTypesResID);
		
		                    builder.folder = source.folder;
		                    builder.description = source.description;
		                    builder.imageUrl = source.imageUrl;
		                    builder.author = source.author;
		                    
		                    expanded = builder.addTracks(files, titles, descriptions, trackTypes)
		                    		   .build();
		                }
	                }
                }

                if (builder != null &&
                    builder.isCancelled())
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                    return;
                }

                // Did we fail to expand the playlist?
                if (expanded == null)
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                    return;
                }
                	
        		// Store the last playlist
        		setStatus(PlaylistStatus.EXPANDED);
        		// The broadcast helper below also replaces currentPlaylist with the expanded
        		// playlist, so a later save writes the expanded tracks.
        		AudioService.onPlaylistExpanded(expanded);
                
        		broadcastPlaylistExpanded(source, expanded);

            	// Saving runs on this same worker thread, moving status from EXPANDED to SAVING
            	// and then to SAVED or ERROR_SAVING.
            	if (saveAfter) {
            		savePlaylist(expanded, filename);
            	}
            }
            
            // The intent here should be for a full playlist save operation
            else if (ACTION_SAVE.equals(action)) {
            	
                // Mark status as saving
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds now; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                Playlist playlist = Radio119644_PlaylistManager.currentPlaylist;
                
            	savePlaylist(playlist, filename);
            }

            // Cancellation is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // the running job instead of waiting its turn. stopSelf() with no start id stops the
        // service whatever is still queued, and the cancel intent itself is still passed on to
        // super.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
        	cancelled = true;
        	
        	if (loader != null)
        	{
        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;	
        	}
        	
        	if (builder != null)
        	{
        		builder.cancel();
        	}
        	
        	stopSelf();
        }
    
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns null on cancel, loader failure, a stale file or an I/O error; cancel and loader
     * failure leave the status at LOADING. now is read before loading, so the time spent reading
     * does not count towards the file's age.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        
        // Did we fail to create a loader?
        if (loader == null) return playlist;

        // FileNotFoundException extends IOException, so its catch comes first to report NOT_FOUND
        // instead of ERROR_LOADING.
        try {
            long now = System.currentTimeMillis();

            // Load XML into memory
            loader.load(this, filename);

            if (loader.isCancelled() ||
                loader.hasFailed())
            {
            	return playlist;
            }
            
            // With maxAge 86,400,000, a timestamp 90,000,000 ms before now gives STALE, and so
            // does a negative age from a timestamp after now.
            long age = now - loader.timestamp;
            
            // Check that loaded file is fresh enough (not older than msecs if
            // msecs > 0)
            if (maxAge > 0 &&
                (age < 0 ||
                 age > maxAge))
            {
            	// Tell main playlist manager that we failed to load
            	setStatus(PlaylistStatus.STALE);
            	return playlist;
            }
            
	        // Parse XML into playlist structures
	        playlist = loader.readPlaylist(this);

	        setStatus(PlaylistStatus.FRESH);

	        // Publish last loaded playlist
	        AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
        	// Tell main playlist manager that we failed to load
        	setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
        	// Tell main playlist manager that we failed to load
        	setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }

    /**
     * Reuses the loader field for writing, which is why onDestroy does not cancel the loader while
     * status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist == null ||
    	    filename == null ||
    	    "".equals(filename))
    	{
        	// Tell main playlist manager that we failed to save
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
    	}
    	
    	// Mark the playlist status as saving
    	setStatus(PlaylistStatus.SAVING);
    	
    	// Get a loader
		loader = new Playlist.PlaylistLoader(playlist);
		
		// Did we fail to create a loader?
		if (loader == null) return;

		// Success returns early; an IOException falls through to the shared ERROR_SAVING path
		// below.
		try {
			// Save playlist file
			loader.save(this, filename);
	    
			// Tell main playlist manager that we saved
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
			return;
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	
    	// If we get here, there was a problem
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    // Status mutator
    private void setStatus(PlaylistStatus newStatus) {
        // Memory is updated first, then commit() writes synchronously on the calling thread, so
        // getStatus called after this returns sees the new value.
        status = newStatus;
        
        SharedPreferences prefs = this.getSharedPreferences(PreferencesId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        
        if (prefs != null)
        {
        	editor = prefs.edit();
        
        	if (editor != null)
        	{
        		editor.putString("STATUS", newStatus.name());
        		
        		editor.commit();
        	}
        }
    }

    /**
     * Also sets currentPlaylist; besides setLastPlaylist, this and the expand helper are the only
     * places a new playlist becomes available to expand and save. playlist must be non-null.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Set current playlist
        currentPlaylist = playlist;

        // Store playlist filename and id
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries only the filename; the saved playlist is the one passed to savePlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Store playlist filename
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Also makes the expanded playlist the current one; the original is not read here.
     */
    private void broadcastPlaylistExpanded(Playlist original, Playlist expanded) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Set current playlist
        currentPlaylist = expanded;

        // Store playlist id
        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status extra is always sent, while the filename and id extras are added only when
     * non-null, so receivers must treat those two as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Store status
        broadcast.putExtra(EXTRA_STATUS, status.name());

        // Optionally, store filename and/or playlist id
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }
    
}
