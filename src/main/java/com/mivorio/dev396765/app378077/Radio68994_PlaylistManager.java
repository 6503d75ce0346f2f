/*
 * IntentService that loads a saved playlist, expands the loaded playlist into tracks from
 * string-array resources, and saves it, one intent at a time on its worker thread. Each stage
 * writes a PlaylistStatus both to a volatile field and to SharedPreferences, so the static
 * isLoadingOrExpanding-style helpers can query it from any context. Results go out as local
 * broadcasts, and the current playlist is kept in a static field shared by LOAD, EXPAND and SAVE.
 * Cancellation arrives through onStartCommand on the main thread and reaches the worker through
 * volatile fields.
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
public class Radio68994_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast string starts with this prefix, which getActionBase exposes so
     * receivers can build matching filters.
     */
    private static final String ACTION_BASE = "com.mivorio.dev396765.app378077.Radio68994.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Extra keys use their own prefix, which lacks the Radio68994 segment present in ACTION_BASE.
     */
    private static final String EXTRA_BASE = "com.mivorio.dev396765.app378077.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    /**
     * setStatus writes the "STATUS" key of this preferences file, and getStoredStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app378077.Radio68994.PlaylistManager";
    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * One field serves both loading and saving, so a cancel or onDestroy acts on whichever loader
     * was created last.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio68994_PlaylistManager()
    {
        super("Radio68994_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio68994_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A maximum file age of zero disables the staleness check.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    public static String getActionBase()
    {
        return ACTION_BASE;
    }

    /**
     * Works from any ContextWrapper, even when the service is not running, and returns UNKNOWN
     * when no status was ever stored. PlaylistStatus.valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = getStoredStatus(contextWrapper);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper w) {
        boolean result = false;
        PlaylistStatus status = getStoredStatus(w);

        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = getStoredStatus(contextWrapper);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * Carries the current status name, so receivers can tell which stage failed. The filename and
     * playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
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
    public void onCreate()
    {
        super.onCreate();
        // Created here, before any intent is handled, so every broadcast call in the worker finds
        // it set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An in-progress save is left running, while a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Each intent selects one stage by its action. CANCEL does nothing here because
        // onStartCommand has already acted on it.
        final String action;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to 86400000 ms, that is 24 hours,
                // whereas createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename gives ERROR_LOADING without touching any file.
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist that did load is
                    // discarded once a cancel has been seen.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published statically before the broadcast, so a
                            // receiver can fetch it through getLoadedPlaylist.
                            loadedPlaylist = result;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Here the status still holds what loadPlaylist set: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader failed without throwing. For
                        // example, with a 24-hour limit, a file written 25 hours ago ends as STALE
                        // and is reported through this broadcast.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist serves as a placeholder: its id, title, author, link,
                // description and image URL carry over into the builder, and the tracks come from
                // resources.
                Playlist placeholderPlaylist = loadedPlaylist;
                Playlist result = null;
                if (placeholderPlaylist != null) {
                    final String playlistId = placeholderPlaylist.id;

                    // Each ID must name a string-array resource. A missing extra gives 0, for
                    // which getStringArray throws Resources.NotFoundException, and nothing here
                    // catches it.
                    final int fileId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building stops the stage without replacing the
                    // placeholder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, placeholderPlaylist.id);
                        return;
                    } else if (placeholderPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(placeholderPlaylist.id, placeholderPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(fileId);
                                String[] titles = resources.getStringArray(titleId);
                                String[] descriptions = resources.getStringArray(descriptionId);
                                String[] types = resources.getStringArray(typeId);

                                expander.author = placeholderPlaylist.author;
                                expander.link = placeholderPlaylist.link;
                                expander.description = placeholderPlaylist.description;
                                expander.imageUrl = placeholderPlaylist.imageUrl;
                                // The four arrays are handed to addTracks together as parallel
                                // per-track data.
                                result = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel during building wins even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded result, before loadedPlaylist is replaced by it.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the placeholder before the broadcast,
                            // so receivers read the new one.
                            loadedPlaylist = result;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            // Saving runs on this same worker thread, so the status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no playlist loaded there is nothing to expand, so the error goes out
                    // with neither filename nor playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves the statically held playlist, and savePlaylist handles a null playlist or
				// an empty name.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the file loaded, was not cancelled and is fresh enough. In
	 * every other case it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, final long maxFileAge) {
		Playlist result = null;

		fileLoader = new Playlist.PlaylistLoader();

		if (fileLoader != null) {
			try {
				// The time is taken before load, so the file's age is measured from the start of
				// loading.
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);

				// A cancelled or failed load leaves the status at LOADING and returns null.
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					// For example, with maxFileAge 86400000 and a timestamp 90000000 ms before
					// now, fileAge is 90000000, which exceeds the limit, so the file is STALE.
					long fileAge = now - fileLoader.timestamp;

					// The file is stale if it is older than maxFileAge, which includes
					// when its timestamp is in the future (fileAge < 0)
					if (maxFileAge <= 0 || (fileAge >= 0 && fileAge <= maxFileAge)) {
						result = fileLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException x) {
				// FileNotFoundException must be caught before IOException because it is a
				// subclass, and a missing file is reported as its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * The parameter shadows the static loadedPlaylist, so the EXPAND path can save its result
	 * directly.
	 */
	private void savePlaylist(Playlist loadedPlaylist, String filename) {
		if (loadedPlaylist != null && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing fileLoader points a later cancel at this save, while onDestroy skips the
			// loader during SAVING.
			fileLoader = new Playlist.PlaylistLoader(loadedPlaylist);

			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException x) {
					x.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the static status helpers see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf requests shutdown, which leads to onDestroy and a second round of
				// cancelling the loader and expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
