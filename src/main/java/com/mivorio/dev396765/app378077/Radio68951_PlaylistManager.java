/*
 * Runs playlist load, expand and save requests one at a time on a background worker, keeps one
 * shared Playlist in a static field, and reports each result through local broadcasts. A LOAD
 * intent, as built by createLoadIntent, reads a file into the shared playlist. An EXPAND intent
 * rebuilds the shared playlist with tracks from string-array resources and may then save it, and a
 * SAVE intent writes the shared playlist to a file. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static status helpers can answer from any
 * Context. A CANCEL intent is caught on the main thread in onStartCommand and flags the current
 * loader and builder, so the running job ends as cancelled.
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

public class Radio68951_PlaylistManager extends IntentService {

  private LocalBroadcastManager broadcastManager;

  /**
   * Static so the playlist outlives any one service instance; it is read and replaced through
   * getPlaylist and setPlaylist.
   */
  private static Playlist sharedPlaylist;
  /**
   * Last status passed to setStatus; volatile because onStartCommand and onDestroy run on the main
   * thread while onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Current load or save job, replaced at each loadPlaylist or savePlaylist call and marked
   * CANCELLED from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Builder of the current EXPAND job, kept in a field so a cancel can reach it while it is adding
   * tracks.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set only by a CANCEL intent and never reset to false in this class, so later jobs on the same
   * instance also see it.
   */
  private volatile boolean cancelled;

  public static String getActionPrefix() {
    return "com.mivorio.dev396765.app378077.Radio68951.PlaylistManager.";
  }

  static Playlist getPlaylist() {
    return sharedPlaylist;
  }

  static void setPlaylist(final Playlist playlist) {
    sharedPlaylist = playlist;
  }

  /**
   * Answers from the persisted status rather than the field, so it works from any component
   * without a service instance.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  public Radio68951_PlaylistManager() {
    super("Radio68951_PlaylistManager");
  }

  /**
   * Sets the max age to 0, which turns off the staleness check in loadPlaylist, so a saved file is
   * accepted however old it is.
   */
  static Intent createLoadIntent(Context cx, String filename) {
    final Intent i = new Intent("com.mivorio.dev396765.app378077.Radio68951.PlaylistManager.action.LOAD", null, cx, Radio68951_PlaylistManager.class);
    i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
    i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return i;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // CANCEL is handled here because this runs at once on the main thread, while onHandleIntent
    // would see it only after the running job finished; the intent still goes to super, so it is
    // also queued and reaches the empty CANCEL branch later.
    if(intent != null) {
      if("com.mivorio.dev396765.app378077.Radio68951.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        cancelled = true;
        if(loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expander != null) {
          expander.cancel();
        }

        // stopSelf leads to onDestroy, which again cancels any loader or builder that is still
        // pending or running.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING the loader is the save job, so it is not marked cancelled and the
    // write can finish.
    if(status != PlaylistStatus.SAVING) {
      if(loader != null) {
        if(loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    if(expander != null) {
      if(expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent != null) {
      final String action = intent.getAction();
      if("com.mivorio.dev396765.app378077.Radio68951.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
        // The 24-hour default (86,400,000 ms) applies only when the extra is absent;
        // createLoadIntent always sets 0.
        final long maxAgeMs = intent.getLongExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

        if(filename != null && !"".equals(filename)) {
          Playlist loaded = loadPlaylist(filename, maxAgeMs);
          // A cancel seen on any path, including a builder cancelled in an earlier expand, turns
          // this load into CANCELLED_LOADING and an error broadcast, even when loaded is not null.
          if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if(loaded != null) {
              if(loaded != null) {
                Intent r = new Intent();
                r.setAction("com.mivorio.dev396765.app378077.Radio68951.PlaylistManager.broadcast.PLAYLIST_LOADED");
                r.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast is sent, so receivers that
                // call getPlaylist get the new one.
                Radio68951_PlaylistManager.setPlaylist(loaded);
                r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
                r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                broadcastManager.sendBroadcast(r);
              }
            } else {
              // loadPlaylist returned null without a cancel, so the STATUS extra carries whatever
              // status it left, such as STALE or NOT_FOUND.
              Intent r = new Intent();
              r.setAction("com.mivorio.dev396765.app378077.Radio68951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              r.addCategory(Intent.CATEGORY_DEFAULT);
              r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
              r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(r);
            }
          }
        } else {
          // A missing or empty filename is reported as an error without creating a loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if("com.mivorio.dev396765.app378077.Radio68951.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // EXPAND works on whatever playlist is currently shared; with none it ends in
        // ERROR_EXPANDING and an error broadcast with no filename or id.
        final Playlist playlist = Radio68951_PlaylistManager.getPlaylist();

        if(playlist != null) {
          final String playlistId = playlist.id;

          // Each resource id is 0 when its extra is absent.
          final int filesResourceId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResourceId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME");
          // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename other than the
          // empty string; savePlaylist also rejects a null name.
          final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          Playlist expanded = null;
          // A cancel that arrived before this point ends the job before any resources are read.
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if(playlist != null) {
            final Resources res = getResources();
            if(res != null) {
              // Stored in the field before any work, so onStartCommand or onDestroy can cancel it
              // while it builds.
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
              if(expander != null) {
                String[] filenames = res.getStringArray(filesResourceId);
                String[] titles = res.getStringArray(titlesResourceId);
                String[] descriptions = res.getStringArray(descriptionsResourceId);
                String[] trackTypeStrings = res.getStringArray(trackTypesResourceId);

                // Copying index, position, shuffle and repeat modes from the old playlist keeps
                // playback state across the rebuild.
                expander.currentIndex = playlist.currentIndex;
                expander.currentPosition = playlist.currentPosition;
                expander.shuffleMode = playlist.shuffleMode;
                expander.repeatMode = playlist.repeatMode;

                // The four arrays are passed together to addTracks, and build turns the filled
                // builder into the new Playlist.
                Playlist.PlaylistBuilder builtPlaylistBuilder = expander.addTracks(filenames, titles, descriptions, trackTypeStrings);
                expanded = builtPlaylistBuilder.build();
              }
            }
          }

          // A builder cancelled during addTracks or build takes precedence over any result, so
          // nothing is published.
          if(expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if(expanded != null) {
              setStatus(PlaylistStatus.EXPANDED);

              // AudioService gets the expanded playlist. The shared playlist is replaced only
              // after this call.
              AudioService.onPlaylistExpanded(expanded);

              if(expanded != null) {
                Intent r = new Intent();
                r.setAction("com.mivorio.dev396765.app378077.Radio68951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                r.addCategory(Intent.CATEGORY_DEFAULT);
                Radio68951_PlaylistManager.setPlaylist(expanded);
                r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                broadcastManager.sendBroadcast(r);
              }

              // The save runs after the broadcast, so listeners learn of the expansion first; a
              // failed save sends its own ERROR broadcast with status ERROR_SAVING.
              if(saveAfter) {
                savePlaylist(expanded, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if("com.mivorio.dev396765.app378077.Radio68951.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // A null shared playlist or a missing filename ends in savePlaylist's error path.
        savePlaylist(Radio68951_PlaylistManager.getPlaylist(), intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME"));
      } else if("com.mivorio.dev396765.app378077.Radio68951.PlaylistManager.action.CANCEL".equals(action)) {
        //Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Loads the file through a new PlaylistLoader, checks its age, and only then reads the playlist
   * and passes it to AudioService. Returns null when cancelled, failed, stale, missing or
   * unreadable; a cancelled or failed loader leaves the status at LOADING.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist loaded = null;

    loader = new Playlist.PlaylistLoader();

    if(loader != null) {
      try {
        // Taken before the load, so time spent loading does not count toward the age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if(!loader.isCancelled() && !loader.hasFailed()) {
          final long age = now - loader.timestamp;

          // Example: maxAgeMillis 86,400,000 with a timestamp 25 hours before now gives an age of
          // 90,000,000, so STALE; a timestamp later than now gives a negative age, also STALE; a
          // max age of 0 or less skips the check.
          if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            loaded = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist before onHandleIntent makes it the shared one and
            // broadcasts it.
            AudioService.onPlaylistLoaded(loaded);
          }
        }
      } catch(FileNotFoundException e) {
        // Caught before IOException because FileNotFoundException is a subclass of it, so a
        // missing file gets its own status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch(IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return loaded;
  }

  /**
   * Writes the playlist through a PlaylistLoader that wraps it, sends PLAYLIST_SAVED on success,
   * and otherwise sets ERROR_SAVING and sends ERROR with the filename.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    boolean saved = false;

    if(playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // Replacing the loader field makes onDestroy treat this as the save job while the status is
      // SAVING.
      loader = new Playlist.PlaylistLoader(playlist);

      if(loader != null) {
        try {
          loader.save(this, filename);
          saved = true;
        } catch(IOException ex) {
          ex.printStackTrace();
        }
      }
    }

    if(saved) {
      setStatus(PlaylistStatus.SAVED);
      Intent r = new Intent();
      r.setAction("com.mivorio.dev396765.app378077.Radio68951.PlaylistManager.broadcast.PLAYLIST_SAVED");
      r.addCategory(Intent.CATEGORY_DEFAULT);
      r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(r);
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet, for example before the service has ever
   * run.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev396765.app378077.Radio68951.PlaylistManager", Context.MODE_PRIVATE);
    if(sp != null) {
      if(sp.contains("STATUS")) {
        status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  /**
   * The field serves broadcasts from this instance; commit writes before returning, so a
   * readStatus call elsewhere right after sees the new name.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;

    final SharedPreferences sp = getSharedPreferences("com.mivorio.dev396765.app378077.Radio68951.PlaylistManager", Context.MODE_PRIVATE);
    if(sp != null) {
      final SharedPreferences.Editor editor = sp.edit();
      if(editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Every error broadcast carries the current status name, while the filename and playlist id are
   * added only when non-null, so receivers must handle their absence.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent r = new Intent();
    r.setAction("com.mivorio.dev396765.app378077.Radio68951.PlaylistManager.broadcast.ERROR");
    r.addCategory(Intent.CATEGORY_DEFAULT);
    r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS", status.name());
    if(filename != null) {
      r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", filename);
    }
    if(playlistId != null) {
      r.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(r);
  }

}
