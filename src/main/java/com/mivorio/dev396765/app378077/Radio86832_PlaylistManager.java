/*
 * Runs playlist work on one background worker: LOAD reads a stored playlist and checks its age,
 * EXPAND rebuilds the last loaded playlist with tracks from string-array resources and can then
 * save it, and SAVE writes the last playlist to a file. Each step records a status in a volatile
 * field and in private shared preferences, so the static query methods can read it from any
 * context. Results go out as local broadcasts carrying the filename, the playlist id or the status
 * name. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE read as
 * their input. CANCEL is caught in onStartCommand, before queuing, so it can flag work that is
 * already running.
 */
package com.mivorio.dev396765.app378077;

import static com.mivorio.dev396765.app378077.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86832_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances and with callers through getLastPlaylist and setLastPlaylist; it is
	 * set after a successful load or expansion and read as input by EXPAND and SAVE.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Mirrors the value last written to preferences; broadcastError reports this field, so it must
	 * be set before that call.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so later LOAD or EXPAND work on
	 * the same instance also reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Passes a max age of 0, which makes loadPlaylist skip the staleness check; without this
	 * extra, onHandleIntent would default to 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio86832.PlaylistManager.action.LOAD", null, context, Radio86832_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Radio86832_PlaylistManager() {
		super("Radio86832_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, while onHandleIntent takes queued
		// intents one at a time, so a CANCEL reaches the running loader or builder at once instead
		// of waiting behind it.
		String action;

		if (intent != null){
			action = intent.getAction();
			if ("com.mivorio.dev396765.app378077.Radio86832.PlaylistManager.action.CANCEL".equals(action)){
				cancelled = true;
				if (loader != null){
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null){
					expander.cancel();
				}
				// The CANCEL intent is still passed to the superclass below and reaches
				// onHandleIntent, which does nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The loader field also holds the loader used for saving, so its state is left alone while
		// status is SAVING.
		if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())){
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null for a stale playlist, a missing file, an IO error, or a cancelled or failed
	 * load; the first three set STALE, NOT_FOUND or ERROR_LOADING, and the last leaves the status
	 * at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long playlistMaxAge){
		Playlist playlist = null;

		long loadStart;
		loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try{
				// Taken before the load, so the read time does not add to the measured age.
				loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				//Check to see if we cancelled during the load.
				if (!loader.isCancelled() && !loader.hasFailed()){
					// For example, a file stamped 1,000 with a load starting at 90,000,000 gives
					// an age of 89,999,000, which is over a limit of 86,400,000 and yields STALE;
					// a negative age, from a timestamp after the start, is also stale.
					long age = loadStart - loader.timestamp;
					//Only check age if caller has specified a maxAge.
					if (playlistMaxAge > 0 && (age < 0 || age > playlistMaxAge)){
						setStatus(STALE);
						return null;
					}
					playlist = loader.readPlaylist(this);
					setStatus(FRESH);

					// AudioService receives the playlist here, before onHandleIntent sends the
					// PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}

			}catch (FileNotFoundException e){
				setStatus(NOT_FOUND);
			}catch (IOException e){
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader held in the shared field; success sends PLAYLIST_SAVED
	 * with the filename, while a null playlist, a null or empty filename, or an IO error sets
	 * ERROR_SAVING and sends an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist != null && filename != null && !"".equals(filename)){
			setStatus(SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null){
				try {
					loader.save(this, filename);
					setStatus(SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev396765.app378077.Radio86832.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}else{
			setStatus(ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if (intent == null){
			return;
		}

		String action = intent.getAction();
		if ("com.mivorio.dev396765.app378077.Radio86832.PlaylistManager.action.LOAD".equals(action)){
			setStatus(LOADING);

			final String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
			// With no max-age extra the limit is 86400000 ms, one day; an explicit 0 turns the age
			// check off.
			final long playlistMaxAge = intent.getLongExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if (filename != null && !"".equals(filename)){
				final Playlist playlist = loadPlaylist(filename, playlistMaxAge);
				//Don't bother notifying caller if operation has been cancelled.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())){
					if (playlist != null){
						if (playlist != null){
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev396765.app378077.Radio86832.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is updated before sending, so receivers can fetch
							// the playlist through getLastPlaylist and match it by the id in the
							// extra.
							lastPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}else{
						// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev396765.app378077.Radio86832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}else{
					setStatus(CANCELLED_LOADING);

					broadcastError(filename, null);
				}
			}else{
				setStatus(ERROR_LOADING);

				broadcastError(filename, null);
			}
		}else if ("com.mivorio.dev396765.app378077.Radio86832.PlaylistManager.action.EXPAND".equals(action)){
			setStatus(EXPANDING);

			Playlist playlist = null;
			// EXPAND starts from the static playlist, so it needs an earlier LOAD or
			// setLastPlaylist; without one it ends with ERROR_EXPANDING and an ERROR broadcast
			// that has no filename or id.
			Playlist loadedPlaylist = lastPlaylist;
			String loadedPlaylistId;
			int resId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			String filename;
			boolean save = false;
			Resources res;
			Playlist.PlaylistBuilder builder;
			String[] titles;
			String[] descriptions;
			String[] fileIds;
			String[] trackTypes;

			if (loadedPlaylist != null){
				loadedPlaylistId = loadedPlaylist.id;
				resId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
				// Saving after expansion needs the flag and a non-empty filename; a null filename
				// passes this test and is then turned down by savePlaylist with ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)){
					save = true;
				}

				//Don't bother notifying caller if operation has been cancelled.
				if (cancelled){
					setStatus(CANCELLED_EXPANDING);

					broadcastError(null, loadedPlaylist.id);
					return;
				}else{

					if (loadedPlaylist != null && (res = getResources()) != null){
						// Kept in the field, not only in the local, so a CANCEL on the main thread
						// can call cancel() on it while tracks are being added.
						this.expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
						if (this.expander != null){
							fileIds = res.getStringArray(resId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							builder = this.expander;
							// Copies the header details from the loaded playlist, so the expanded
							// playlist keeps them along with the new tracks.
							builder.description = loadedPlaylist.description;
							builder.author = loadedPlaylist.author;
							builder.subtitle = loadedPlaylist.subtitle;
							builder.imageUrl = loadedPlaylist.imageUrl;
							playlist = builder.addTracks(fileIds, titles, descriptions, trackTypes).build();
						}
					}

				}
				// Checked after the build because cancel() can arrive while addTracks or build is
				// running; a cancelled builder gives CANCELLED_EXPANDING even when build returned
				// a playlist.
				if (this.expander != null && this.expander.isCancelled()){
					setStatus(CANCELLED_EXPANDING);

					broadcastError(null, loadedPlaylistId);
				}else if (playlist != null){
					setStatus(EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null){
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev396765.app378077.Radio86832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE or EXPAND
						// works from it.
						lastPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs only after PLAYLIST_EXPANDED has been broadcast, so receivers
					// see the expansion before any save result.
					if (save){
						savePlaylist(playlist, filename);
					}
				}else{
					setStatus(ERROR_EXPANDING);

					broadcastError(null, loadedPlaylistId);
				}
			}else{
				setStatus(ERROR_EXPANDING);

				broadcastError(null, null);
			}
		}else if ("com.mivorio.dev396765.app378077.Radio86832.PlaylistManager.action.SAVE".equals(action)){
			setStatus(SAVING);
			// Saves whatever the static field holds at this moment; savePlaylist sets SAVING again
			// itself.
			savePlaylist(lastPlaylist, intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME"));
		}else if ("com.mivorio.dev396765.app378077.Radio86832.PlaylistManager.action.CANCEL".equals(action)){
			//Cancel has been handled in onStartCommand for instant response.
		}
	}

	/**
	 * Reads the stored status, not the instance field, so it works from any component and still
	 * answers after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == LOADING || status == EXPANDING){
			result = true;
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context){
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == EXPANDING){
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context){
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == SAVING || status == EXPANDING){
			result = true;
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored text matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences("com.mivorio.dev396765.app378077.Radio86832.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS")){
			status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getLastPlaylist(){
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist){
		lastPlaylist = playlist;
	}

	/**
	 * Every action and broadcast name in this class begins with this string; the extra keys do
	 * not.
	 */
	public static String getPrefix(){
		return "com.mivorio.dev396765.app378077.Radio86832.PlaylistManager.";
	}
	
	/**
	 * commit writes at once, so a readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		SharedPreferences statusPrefs = getSharedPreferences("com.mivorio.dev396765.app378077.Radio86832.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPrefs != null){
			SharedPreferences.Editor editor;
			editor = statusPrefs.edit();
			if (editor != null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id are added only when non-null, and the status comes from the
	 * field, so callers set it first.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev396765.app378077.Radio86832.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
		if (filename != null){
			broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null){
			broadcast.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, because every broadcast path in this class
		// uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

}
