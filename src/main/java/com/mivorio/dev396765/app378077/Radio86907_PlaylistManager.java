/*
 * An IntentService that runs playlist work one intent at a time on its worker thread. LOAD reads a
 * file through Playlist.PlaylistLoader, EXPAND rebuilds the current playlist from four resource
 * string arrays through Playlist.PlaylistBuilder, and SAVE writes the current playlist to a file.
 * The static currentPlaylist carries a loaded or expanded playlist into later EXPAND and SAVE
 * intents, and both report an error when it is null. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, where other components read it through
 * getStatus, and results go out as local broadcasts. CANCEL is acted on in onStartCommand, on the
 * calling thread, so it reaches work already running rather than waiting in the queue behind it.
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
 * A service that handles playlist loading, expanding and saving, along with storing its current status.
 */
public class Radio86907_PlaylistManager extends IntentService {
	/**
	 * The last status is kept in this preferences file under the key "STATUS"; setStatus writes it
	 * and the static getStatus reads it, so both depend on this name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev396765.app378077.Radio86907.PlaylistManager";

	/**
	 * Assigned in onCreate; every result and error broadcast goes through it, so broadcasts reach
	 * receivers in this app only.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns the loader and builder while onStartCommand and
	 * onDestroy read them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared here, so any load or expand handled later by
	 * the same instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Public so other code can build the same action and broadcast names, for example getPrefix()
	 * + "broadcast.ERROR".
	 */
	public static String getPrefix() {
		return "com.mivorio.dev396765.app378077.Radio86907.PlaylistManager.";
	}

	private static final String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * Extra keys use a different prefix from the action names, so callers must use these exact
	 * strings.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * Static so it outlives each service instance; a successful load or expand stores its result
	 * here before broadcasting.
	 */
	private static Playlist currentPlaylist;

	public Radio86907_PlaylistManager() {
		super("Radio86907_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 switches off the age check in loadPlaylist, so this intent accepts a file of
	 * any age, whereas an intent without the extra defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio86907_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0l);
		return intent;
	}

	/**
	 * Returns null on cancellation, failure, staleness or I/O error, and AudioService is told only
	 * on success. For example, with maxAgeMillis 86400000 and a file timestamp 25 hours old, age
	 * is 90000000, which is over the limit, so the status is STALE. A timestamp later than now
	 * gives a negative age, which also counts as stale. Cancellation or failure without an
	 * exception leaves the status as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return playlist;
		}

		try {
			// The current time is taken before the load, so the time spent reading the file does
			// not add to the computed age.
			long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				return playlist;
			}

			long age = now - this.loader.timestamp;
			if (maxAgeMillis > 0L) {
				if (age < 0L || age > maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			playlist = this.loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * commit writes the preferences synchronously on the worker thread, so the stored value
	 * matches the field before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException for
	 * a stored name that is not a PlaylistStatus constant, so renaming a constant breaks reading
	 * older stored values.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These checks read the stored status rather than a live service, so they work from any
	 * ContextWrapper and reflect the last status written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A null playlist, or a null or empty filename, leads to ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a loader for writing, and the SAVING status keeps
	 * onDestroy from cancelling that loader mid-write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// send playlist saved notification
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status extra is taken from the field, so callers set the status first. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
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

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel any running loader or builder
		if (status != PlaylistStatus.SAVING) {
			// During a save the loader is left alone so that a write in progress is not cut off;
			// otherwise a running or pending load is marked CANCELLED directly.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// cancel loading
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			// cancel expanding
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
        	return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
        	Playlist playlist;

        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the maximum age is one day (86400000 ms); createLoadIntent always
            // sets 0, which disables the check.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000l);

        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	playlist = loadPlaylist(filename, maxAgeMillis);
        	// Cancellation is checked after loading because loadPlaylist returns null for it, and
        	// this reports CANCELLED_LOADING instead of a not-loaded broadcast. A builder
        	// cancelled during an earlier expand in this instance also counts.
        	if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        		return;
        	}

        	if (playlist != null) {
        		// send loaded broadcast
        		Intent newIntent = null;
        		if (playlist != null) {
            		newIntent = new Intent();
            		newIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// currentPlaylist is replaced only when a load succeeds, so a failed load
            		// keeps the previous playlist.
            		currentPlaylist = playlist;
            		newIntent.putExtra(EXTRA_FILENAME, filename);
            		newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		broadcastManager.sendBroadcast(newIntent);
        		}
        	}
        	else {
        		Intent newIntent = new Intent();
        		newIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart; a load
        		// that failed without an exception arrives here still marked LOADING.
        		newIntent.putExtra(EXTRA_STATUS, status.name());
        		newIntent.putExtra(EXTRA_FILENAME, filename);
        		broadcastManager.sendBroadcast(newIntent);
        	}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);

        	final Playlist playlist = currentPlaylist;
        	if (playlist != null) {
        		final String playlistId = playlist.id;

	        	Playlist expanded = null;
	    		// The resource ids default to 0, and getStringArray(0) throws
	    		// Resources.NotFoundException, so an expand needs all four extras.
	    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
	    		// A missing filename is null, which passes the empty-string test; savePlaylist
	    		// then reports ERROR_SAVING.
	    		final boolean shouldSave = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlist.id);
	        		return;
	        	}
	        	else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (builder != null) {
				    		final String[] filenames = resources.getStringArray(filesResId);
				    		final String[] titles = resources.getStringArray(titlesResId);
				    		final String[] descriptions = resources.getStringArray(descriptionsResId);
				    		final String[] trackTypes = resources.getStringArray(trackTypesResId);

				    		// The builder constructor takes only the id and title, so the source,
				    		// extras and type are copied over to keep them in the expanded
				    		// playlist.
				    		builder.source = playlist.source;
				    		builder.extras = playlist.extras;
				    		builder.type = playlist.type;
							expanded = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
	        	// The builder can be cancelled from onStartCommand while build runs, so the
	        	// expanded result is discarded here.
	        	if (builder != null && builder.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	        		return;
	        	}

	        	if (expanded != null) {
	        		setStatus(PlaylistStatus.EXPANDED);
	        		AudioService.onPlaylistExpanded(expanded);

	        		if (expanded != null) {
	            		Intent newIntent = new Intent();
	            		newIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
	            		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// currentPlaylist is replaced before the broadcast so that receivers
	            		// calling getCurrentPlaylist get the expanded playlist.
	            		currentPlaylist = expanded;
	            		newIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
	            		broadcastManager.sendBroadcast(newIntent);
	        		}

	        		if (shouldSave) {
	        			// The save runs in the same intent, so the status goes EXPANDED, SAVING,
	        			// then SAVED or ERROR_SAVING.
	        			savePlaylist(expanded, saveFilename);
	        		}
	        	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        	}
        	}
        	else {
        		// There is no current playlist to expand, so neither a filename nor an id is sent.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        	}
        }
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist makes savePlaylist report ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
		else if (ACTION_CANCEL.equals(action)) {
        }
    }

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can stop the active loader
	 * and builder at once. The intent is still passed to super and queued, where onHandleIntent
	 * ignores it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					// cancel loading
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					// cancel expanding
					builder.cancel();
				}
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
