/*
 * Shows a list of audio tracks, live streams included, and controls their playback by binding to
 * AudioService and sending it intents. Radio68997_PlaylistManager loads, expands and saves the
 * playlist, and its results come back as local broadcasts to PlaylistManagerReceiver; playback
 * state reaches the screen the same way through AudioServiceReceiver. The playlist field is shared
 * between the activity, the list adapter and the service, and syncServicePlaylist and the playback
 * connection keep them on the same tracks. Services are bound and receivers registered in onStart,
 * then released in onStop. A per-track context menu offers an info dialog, sharing, cache actions
 * and setting a track as ringtone once the needed permissions are granted.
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

public class Radio68997 extends MivorioActivity implements View.OnClickListener,
    AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

  public Radio68997() {
  }

  /**
   * Receiver for audio cache broadcasts.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Class used to receive AudioService status broadcasts and handle the work needed.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Updates the playback controls from AudioService broadcasts. Every action is ignored unless
     * isPlayingPlaylist() holds, so broadcasts about another playlist that the service is playing
     * leave this screen untouched.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String actionString = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(actionString)) {
        String state =
            intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");

        intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

        // The STATE extra holds the name of a PlaybackState constant, and valueOf turns it back
        // into the enum, so the sender and this switch must use the same names.
        switch (AudioService.PlaybackState.valueOf(state)) {
        // A track is being prepared: show its title, switch to the pause button and start the
        // blinking time display from 0:00.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        case Stopped:
          // The seek bar is looked up again because onStop drops the cached reference.
          if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          updatePlayPauseButtons(false);
          if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          // The title is cleared unless it already shows the no_track text.
          // NOW_PLAYING_TEXT_CHANGED applies the same rule, so a stopped player leaves either an
          // empty title or no_track.
          if (statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          // refreshPlaybackUi also reschedules progressUpdater, which moves the time display once
          // a second while playing.
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          break;
        case Paused:
          // Stopping the blinker and forcing the view visible shows the paused time steadily, not
          // caught in the hidden half of a blink.
          updatePlayPauseButtons(false);
          if (blinker != null) {
            blinker.stop();
          }
          if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
          }
          break;
        default:
          break;
        }

        // The adapter is told to redraw after every state change, whatever the new state is.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(
          actionString)) {
        // Both branches read the same extra, which defaults to 0 when absent. The seek bar is only
        // moved while onStop has not cleared it.
        if (seekBar != null) {
          int position =
              intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION",
              0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          int position =
              intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION",
              0);
          setCurrentTimeText(TimeFormatter.format(position));
        }

      } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
          actionString)) {
        String nowPlayingText =
            intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
        // A missing or empty text falls back to no_track. When the service is stopped and the
        // title is not already no_track, the title is blanked instead, matching the Stopped case
        // above.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getPlaybackState() ==
            AudioService.PlaybackState.Stopped &&
            statusText != null &&
            !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(
          actionString)) {

      } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(actionString)) {
        String errorMsg =
            intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
        // A null message leaves the current title unchanged.
        if (errorMsg != null) {
          setTrackTitle(errorMsg);
        }
      }

    }

  }

  /**
   * Class used to receive SetRingtoneService broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String actionString = intent.getAction();
      if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(actionString)) {
      } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(actionString)) {
      }
    }

  }

  /**
   * Class used to receive playlist manager broadcasts and handle the work needed.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Reacts to results from Radio68997_PlaylistManager. LOADED and EXPANDED both adopt the
     * manager's current playlist, and LOADED also saves it back. NOT_LOADED falls back to
     * expanding the playlist from resources, and an error only stops the refresh spinner when
     * expanding failed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String actionString = intent.getAction();

      if ("com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
          actionString)) {
        // playlistChanged stays false while no service is bound, which also keeps the
        // audioService.setPlaylist call below from running on a null service. It becomes true when
        // the service has no playlist, or when its playlist passes isSamePlaylist against the one
        // this screen held before the swap below.
        boolean playlistChanged = false;
        if (audioService != null) {
          Playlist currentPlaylist = audioService.getPlaylist();
          playlistChanged = (currentPlaylist == null) ||
              currentPlaylist.isSamePlaylist(playlist);
        }
        // Repeat is reset to OFF on every load, while shuffle comes from getShuffleMode. A stored
        // shuffle choice therefore survives a reload, and repeat does not.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Radio68997_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {

          // The field is assigned before syncServicePlaylist because that method compares the
          // service's playlist against this field.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          // refreshTrackList hands the new playlist to the adapter and may start autoplay.
          // savePlaylist writes it back under the same file name that loadPlaylist reads.
          refreshTrackList();
          savePlaylist();

          if (playlistChanged) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          refreshPlaybackUi();
          // A paused service keeps the time display steady, as in the Paused broadcast case.
          if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getPlaybackState() ==
                AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.stop();
              }
            }
          }
        }
      } else if ("com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
          actionString)) {
        // No saved playlist was usable, so the playlist is rebuilt through an EXPAND request,
        // which also starts the refresh spinner.
        refreshPlaylist();
      } else if ("com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
          actionString)) {
        boolean playlistChanged = false;
        if (audioService != null) {
          Playlist currentPlaylist = audioService.getPlaylist();
          playlistChanged = (currentPlaylist == null) ||
              currentPlaylist.isSamePlaylist(playlist);
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Radio68997_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {

          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshTrackList();

          if (playlistChanged) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

        }
        // The spinner is stopped even when the manager had no playlist to hand over.
        stopRefreshSpinner();
      } else if ("com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
          actionString)) {
      } else if ("com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.broadcast.ERROR".equals(
          actionString)) {
        String status =
            intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
        if (status != null) {
          // STATUS holds the name of a PlaylistStatus constant. Only ERROR_EXPANDING changes the
          // screen, by ending the spinner started by refreshPlaylist.
          PlaylistStatus ps = PlaylistStatus.valueOf(status);
          switch (ps) {
          case ERROR_EXPANDING:
            stopRefreshSpinner();
            break;
          case ERROR_LOADING:
            break;
          case ERROR_SAVING:
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Task that brings the cache states of the playlist items in line with the
   * cached files and the playing service.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by cacheConnection before execute(). The task reads the activity's playlist,
     * audioService and audioCacheService through this reference.
     */
    Radio68997 activity;

    /**
     * Runs off the UI thread and walks every playlist item the cache service knows. It reconciles
     * each item's flags with the files on storage and, when a playback service is bound, with what
     * the player is doing. It returns whether any call changed cache state, so onPostExecute can
     * skip the redraw when nothing changed. The loop stops early when cancelled, which onStop
     * requests.
     */
    @Override
    protected final Object doInBackground(Object[] parms) {
      boolean modified = false;
      Playlist list = activity.playlist;
      AudioService currentService = activity.audioService;
      if (list != null && activity.audioCacheService != null) {
        // Storage counts as readable when it is mounted read-write or read-only. Otherwise every
        // cached item is treated as having lost its file.
        String storageState = Environment.getExternalStorageState();
        boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
        boolean downloadAllowed = NetworkState.isDownloadAllowed();

        if (currentService != null) {
          // When the service plays a different playlist, currentItem is AudioItem.empty() rather
          // than null, so isSameAs below always gets an argument.
          boolean playingPlaylist =
              list.isSamePlaylist(currentService.getPlaylist());
          AudioItem currentItem =
              playingPlaylist ? currentService.getCurrentItem() :
              AudioItem.empty();

          int count = list.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = list.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem =
                    activity.audioCacheService.getCacheItem(url);
                // An item flagged cached whose file name is empty, or whose file is gone, is
                // unflagged. For example, a file deleted outside the app turns cached from true to
                // false on the next sync.
                if (cacheItem.cached) {
                  boolean validFile;
                  if (storageReadable && activity.audioCacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0) {
                    File file =
                        new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                    validFile = file.exists();
                  } else {
                    validFile = false;
                  }
                  if (!validFile) {
                    activity.audioCacheService.setItemCached(url, false);
                    modified = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean validFile;
                  if (storageReadable && activity.audioCacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0) {
                    File file =
                        new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                    validFile = file.exists();
                  } else {
                    validFile = false;
                  }
                  if (validFile) {
                    activity.audioCacheService.setItemCached(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url,
                        CacheItem.CacheState.NONE);
                  }
                  modified = true;
                }
                CacheItem.CacheState cacheItemState = cacheItem.state;
                // The state is read after the file checks above. A QUEUED item starts downloading
                // only while NetworkState allows downloads.
                if (downloadAllowed &&
                    cacheItemState == CacheItem.CacheState.QUEUED) {
                  // Queued items start downloading if cacheable and not a live stream
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.queueDownload(item.uri);
                  }
                } else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                    cacheItemState == CacheItem.CacheState.STREAMING) {
                  // Tracks marked as playing or streaming that are no longer
                  // current are marked stopped
                  if (!playingPlaylist || !isCurrent) {
                    activity.audioCacheService.setItemStatus(url,
                        CacheItem.CacheState.STOPPED);
                    modified = true;
                  }
                }
              }
              // The item the service is on gets STREAMING or PLAYING while the player plays, and
              // PAUSED while it is paused. In any other player state its cache state is left as it
              // was.
              if (playingPlaylist && isCurrent) {
                // Sync the current item's cache state with the player
                if (currentService.isPlaying()) {
                  activity.audioCacheService.setItemStatus(url,
                      currentService.isStreaming() ?
                      CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  modified = true;
                } else if (currentService.isPaused()) {
                  activity.audioCacheService.setItemStatus(url,
                      CacheItem.CacheState.PAUSED);
                  modified = true;
                }
              }
            }
          }
        } else {
          // Without a bound playback service, only the file checks run. Queued downloads and
          // playing states are left alone.
          int count = list.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = list.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem =
                    activity.audioCacheService.getCacheItem(url);
                if (cacheItem.cached) {
                  boolean validFile;
                  if (storageReadable && activity.audioCacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0) {
                    File file =
                        new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                    validFile = file.exists();
                  } else {
                    validFile = false;
                  }
                  if (!validFile) {
                    activity.audioCacheService.setItemCached(url, false);
                    modified = true;
                  }
                } else if (cacheItem.state ==
                    CacheItem.CacheState.DOWNLOADED) {
                  boolean validFile;
                  if (storageReadable && activity.audioCacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0) {
                    File file =
                        new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                    validFile = file.exists();
                  } else {
                    validFile = false;
                  }
                  if (validFile) {
                    activity.audioCacheService.setItemCached(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url,
                        CacheItem.CacheState.NONE);
                  }
                  modified = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {

      }
      // A Boolean wrapper is returned because the raw AsyncTask result type is Object.
      return new Boolean(modified);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The cast holds because doInBackground has a single return that builds a Boolean. The list
      // is redrawn only when the sync was not cancelled and reported a change.
      Boolean mods = (Boolean) result;
      if (!isCancelled() && mods.booleanValue()) {
        if (activity.trackList != null) {
          RecyclerView.Adapter adapter = activity.trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * For title "Song", artist "A", no album and year "1999" this gives "Song (A, 1999)". A
   * shareable item appends " " + url. With no title the url alone is used, and with neither the
   * name is "". A non-empty result is wrapped in listening_to; an empty one is returned as is.
   */
  private String buildShareText(AudioItem item) {
    String name = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean includeArtist = artist != null && artist.length() > 0;
        boolean includeAlbum = album != null && album.length() > 0;
        boolean includeYear = year != null && year.length() > 0;
        name = title;
        if (includeArtist || includeAlbum || includeYear) {
          name += " (";
          if (includeArtist) {
            name += artist;
            if (includeAlbum) {
              name += ", " + album;
            }
            if (includeYear) {
              name += ", " + year;
            }
          } else if (includeAlbum) {
            name += album;
            if (includeYear) {
              name += ", " + year;
            }
          } else if (includeYear) {
            name += year;
          }
          name += ")";
        }
        // Only remote items get the url suffix. The untitled branch below uses the url for any
        // item, remote or not.
        if (item.isRemote()) {
          name = (name.length() > 0 ? name + " " : name) + item.uri;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          name = item.uri;
        }
      }
    }

    // listening_to is a format string with one argument. An empty name returns "", so the callers
    // can fall back to the app name.
    return name.length() > 0 ? getString(R.string.listening_to, name) : "";
  }

  private void setAudioAsRingtone(int playlistItemIndex, int ringtoneType) {
    // Starts SetRingtoneService for one playlist track after checking, in order: external storage
    // is mounted read-write, a playlist exists, the index is valid, the track is not a live stream
    // and, for the phone ringtone only, the device has telephony. Each failed check shows a long
    // toast instead. ringtoneType must be a RingtoneManager TYPE_ constant, because the
    // live-stream and storage messages call getRingtoneTypeName, which throws for anything else.
    String externalStorageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      if (playlist != null) {
        AudioItem item =
            playlist.isValidIndex(playlistItemIndex) ?
            playlist.getItem(playlistItemIndex) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(
                ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else if (!isPhoneAvailable() &&
              ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            // The item, the playlist folder and the type travel as extras. SetRingtoneReceiver
            // listens for the service's RINGTONE_SET and ERROR broadcasts.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM",
                item);
            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService(intent);

          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(
          ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Loads the saved playlist file. staleToleranceMillis is its maximum accepted age: 0 forces a
   * fresh result, ONE_DAY_MILLIS accepts a day-old save. The outcome arrives as a PLAYLIST_LOADED
   * or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long staleToleranceMillis) {
    Intent intent =
        new Intent("com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.action.LOAD",
        null, this, Radio68997_PlaylistManager.class);
    // The file name must match the one used by savePlaylist and refreshPlaylist, or a load would
    // read a different file than the one saved.
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
        "Radio68997_playlist.json");
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS",
        staleToleranceMillis);
    startService(intent);
  }

  private SharedPreferences getAppPreferences() {
    // Holds the shuffle and repeat settings. This named file is separate from the activity-private
    // getPreferences file, which holds the list position and playback state.
    return getSharedPreferences(
        "com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Prefers the stored preference, then this screen's playlist, then the service's, then
    // SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
    // IllegalArgumentException; setShuffleMode writes only name() values.
    String stored = getAppPreferences().getString(PREF_KEY_PLAYLIST_MODE, null);
    Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * @see android.app.Activity#onCreate(Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up views and restores saved state, then gets a playlist in one of three ways. It loads
    // the saved file when the playlist is expandable, builds the playlist from resources when it
    // is not, or, while the manager is already loading or expanding, waits for its broadcast. The
    // services are bound later, in onStart.
    super.onCreate(savedInstanceState);

    broadcastManager =
        LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio68997_activity_title);

    // The radio_controls layout is swapped into the music_controls stub. With NO_ID as the
    // inflated id, ViewStub leaves the inflated root's own id in place.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Buttons are looked up only if not cached yet, and this activity handles their clicks in
    // onClick.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    trackList = (RecyclerView) findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);

    // -1 marks the app name resource as not yet resolved.
    if (appNameResId == -1) {
      appNameResId = AppInfo.getAppNameResId(this);
    }

    boolean isGettingTrackInfo = false;
    // After a rotation this restores the track info dialog fields, the status line and the refresh
    // spinner flags. A non-null pendingItem means a track info lookup was running when the state
    // was saved.
    if (savedInstanceState != null) {
      showingTrackInfo =
          savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD7_HTML);
      pendingItem =
          (AudioItem) savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);
      isGettingTrackInfo = pendingItem != null;
      this.trackInfoTitle =
          savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
      this.trackInfoAlbum =
          savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
      this.trackInfoArtist =
          savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
      this.trackInfoYear =
          savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
      this.trackInfoShoutcast =
          savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
      this.trackInfoDescription =
          savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY =
          savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending =
          savedInstanceState.getBoolean(STATE_KEY_START_PROGRESS_WHEN_ACTION_READY);
      refreshActionNeeded =
          savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH_ACTION);
      playlistExpandable =
          savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE);
    }

    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack picks a track to start once both the playlist and the service are ready; -1
      // means none.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    startPlayOnLoad = false;

    // When the manager is idle, an expandable playlist is loaded from its saved file. A max age of
    // 0 is used while the track info dialog is showing or being prepared. Otherwise a save up to a
    // day old, 86,400,000 ms, is accepted.
    if (!Radio68997_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this,
          R.array.Radio68997_track_types,
          R.array.Radio68997_track_files);
      if (playlistExpandable) {
        refreshActionNeeded = true;
        loadPlaylist(showingTrackInfo || isGettingTrackInfo ?
            0 : ONE_DAY_MILLIS);
      } else {
        // A fixed playlist is built synchronously from four parallel resource arrays and shown at
        // once. No broadcast follows, so refreshActionNeeded keeps its restored value, or false on
        // a fresh start.
        Playlist.PlaylistBuilder keyBuilder = new Playlist.PlaylistBuilder(this);
        keyBuilder.path = "Radio68997/radio_playlist_378077_396765_68997";
        Playlist.PlaylistBuilder builder =
            keyBuilder.fromResources(this,
            R.array.Radio68997_track_files,
            R.array.Radio68997_track_titles,
            R.array.Radio68997_track_descriptions,
            R.array.Radio68997_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id; refreshPlaylist uses the same id.
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshTrackList();
      }
    } else {
      // The manager is busy, so its result will arrive as a broadcast. On a fresh start the
      // expandable flag is computed here; after a rotation it was restored above. An expansion in
      // progress starts the spinner now, or when the menu is created if the menu does not exist
      // yet.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this,
            R.array.Radio68997_track_types,
            R.array.Radio68997_track_files);
        refreshActionNeeded = playlistExpandable;
      }
      if (Radio68997_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadBanner(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display =
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 tells applyToolbarColors that no palette color is known yet, so it falls back to the
    // toolbar theme.
    applyToolbarColors(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Shows share as an always-visible action when shareOptionVisible is set, and removes it
    // otherwise. The refresh item is kept only when refreshActionNeeded is set. A spinner request
    // that arrived before the menu existed, held in progressPending, is applied here through
    // updateRefreshAction.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareOptionVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshActionNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        updateRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * @see android.app.Activity#onPrepareOptionsMenu(Menu)
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // status true means the item was handled here. The shuffle items and unmatched ids set it
    // false, so MivorioActivity also sees them; the repeat items do so only when there is no
    // playlist.
    boolean status = true;

    switch (item.getItemId()) {

    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      status = false;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      status = false;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        status = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        status = false;
      }
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        status = false;
      }
      break;
    // The share text prefers the service's now-playing text, with the url appended for a remote
    // item. Without a track in the service it uses the playlist's current item. As a last resort
    // it uses listening_to with the app name.
    case R.id.share: {
      String name = "";
      if (audioService != null && audioService.hasTrack()) {
        String ts = audioService.getNowPlayingText();
        if (ts != null && ts.length() > 0 &&
            !ts.equals(getString(R.string.no_track))) {
          name = getString(R.string.listening_to, ts);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.isRemote()) {
          name += name.length() > 0 ? " " : "";
          name += audioItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        name = buildShareText(playlist.getCurrentItem());
      }
      if (name.length() == 0) {
        name =
            getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
      }
      Intent sShareIntent = new Intent(Intent.ACTION_SEND);
      sShareIntent.setType("text/plain");
      sShareIntent.putExtra(Intent.EXTRA_TEXT, name);
      startActivity(sShareIntent);
    }
      break;

    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;

    case R.id.refresh:
      // The list position and playback state are saved before the playlist is rebuilt, so
      // refreshTrackList can restore the scroll position afterwards.
      savePlaybackState();
      refreshPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Refresh", "Radio68997");
      Analytics.trackEvent("Radio", "Refresh", null);
      break;

    case R.id.stop:
      // Stopping goes through a service intent built from the service's own stop action and class.
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this,
            audioService.getClass()));
      }
      break;

    default:
      status = false;
      break;
    }

    if (!status) {
      if (super.onOptionsItemSelected(item)) {
        status = true;
      }
    }

    return status;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * @see android.app.Activity#onSaveInstanceState(Bundle)
   * 
   * @param outState - The Bundle to add the current state to.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saves everything that onCreate reads back. pendingItem is stored only while a lookup is
    // running, so its absence in onCreate means no lookup was running. The scroll offset is read
    // from the dialog only while the dialog is showing; otherwise the key is left out and onCreate
    // reads 0.
    if (pendingItem != null) {
      outState.putParcelable(STATE_KEY_GETTING_TRACK_INFO, pendingItem);
    }
    outState.putString(STATE_KEY_LAST_BAD7_HTML, lastBadHtml);
    outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        outState.putInt(STATE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(STATE_KEY_START_PROGRESS_WHEN_ACTION_READY,
        progressPending);
    outState.putBoolean(STATE_KEY_NEED_REFRESH_ACTION, refreshActionNeeded);
    outState.putBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATE_KEY_STATUS_TEXT, statusText);
  }

  /**
   * @see android.app.Activity#onResume()
   */
  @Override
  protected void onResume() {
    super.onResume();

  }

  /**
   * @see android.app.Activity#onPause()
   */
  @Override
  protected void onPause() {
    super.onPause();

    // Saving on pause lets the list position and current track survive the process being ended in
    // the background.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * @see android.app.Activity#onRestoreInstanceState(Bundle)
   * 
   * @param savedInstanceState - The Bundle of data to restore from.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio68997_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * @see android.app.Activity#onRestart()
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    // After a return from the background, an expandable playlist follows the manager's last
    // recorded status. EXPANDED leads to a fresh expansion, and SAVED to a load that accepts a
    // file up to a day old. Any other status leaves the playlist alone.
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status =
          Radio68997_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(ONE_DAY_MILLIS);
      }
    }
  }

  /**
   * @see android.app.Activity#onStart()
   */
  @Override
  protected void onStart() {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    // bindRequested prevents a second bind while the first is pending, and onStop unbinds when
    // either flag is set. PLAYER_TYPE 3 matches the playerType value 3 this activity sets on the
    // service.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent serviceIntent =
          new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this,
          AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
      bindService(serviceIntent,
          playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
      // cacheBound takes the return value of bindService, so a bind that failed is not unbound
      // later.
      cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only if onStop has cleared it, so repeated onStart
    // calls never register it twice. All three receivers use the app-local broadcast manager.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(
            audioServiceReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(
            ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(
            playlistReceiver, intentFilter);
      }
    }

    // Brings the controls up to date at once if the service reference is still held from an
    // earlier binding. Otherwise the playback connection does this on connect.
    refreshPlaybackUi();
  }

  /**
   * @see android.app.Activity#onStop()
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Tear-down mirrors onStart. The playlist is saved unless the manager is already saving or
    // expanding it.
    if (playlistExpandable) {
      if (!Radio68997_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheTask != null) {
      // Cancelling the cache sync ends its loop at the next isCancelled check, and onPostExecute
      // then skips the list redraw.
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || bindRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping these cached views sends the next lookups through findViewById again. A null
    // trackTitleView also lets refreshPlaybackUi reload the title from the service.
    trackTitleView = null;
    seekBar = null;
    if (currentTimeView != null) {
      // Removes the pending once-a-second position update queued on the time view.
      currentTimeView.removeCallbacks(progressUpdater);
    }

    stopRefreshSpinner();
  }

  /**
   * @see android.app.Activity#onDestroy()
   */
  @Override
  protected void onDestroy() {
    // Cancels any running track info lookup and drops the references to the service and the
    // pending item. audioService is not cleared by onStop, so refreshPlaybackUi in onStart can
    // still use it.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    if (blinker != null) {
      blinker.stop();
    }
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void onTrackClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio68997");
  }

  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int position) {
    // Builds the long-press menu for one row. Each entry stores the row position as its item id
    // and the action as its group id, which onContextItemSelected decodes. The ringtone,
    // notification and alarm entries appear only when their flags are set, and the phone ringtone
    // also needs telephony.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(TRACK_MENU_GROUP_ID_INFO, position, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && isPhoneAvailable()) {
        menu.add(TRACK_MENU_GROUP_ID_RINGTONE, position, 0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(TRACK_MENU_GROUP_ID_NOTIFICATION, position, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(TRACK_MENU_GROUP_ID_ALARM, position, 0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(TRACK_MENU_GROUP_ID_SHARE, position, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    // Item ids carry the track position, so an item id of -1 has no track and goes to super.
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
    case TRACK_MENU_GROUP_ID_INFO:
      // The progress dialog is shown with pendingItem set, and onPrepareDialog for that dialog
      // starts the lookup.
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          pendingItem = audioItem;
          showDialog(DIALOG_ID_GETTING_TRACK_INFO);
        }
      }
      break;
    case TRACK_MENU_GROUP_ID_RINGTONE:
      // Permission handling runs in two stages. The WRITE_SETTINGS grant comes first, through the
      // system settings screen; the storage permission follows in setRingtoneWithPermission. The
      // notification and alarm cases below use the same pattern.
      if (ringtoneEnabled) {
        if (canWriteSettings()) {
          setRingtoneWithPermission(RINGTONE_TYPE_RINGTONE,
              index);
        } else {
          requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE,
              index);
        }
        return true;
      }
      break;
    case TRACK_MENU_GROUP_ID_NOTIFICATION:
      if (notificationSoundEnabled) {
        if (canWriteSettings()) {
          setRingtoneWithPermission(RINGTONE_TYPE_NOTIFICATION,
              index);
        } else {
          requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION,
              index);
        }
        return true;
      }
      break;
    case TRACK_MENU_GROUP_ID_ALARM:
      if (alarmSoundEnabled) {
        if (canWriteSettings()) {
          setRingtoneWithPermission(RINGTONE_TYPE_ALARM, index);
        } else {
          requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, index);
        }
        return true;
      }
      break;
    case TRACK_MENU_GROUP_ID_SHARE:
      if (shareEnabled) {
        // Sharing a row uses buildShareText and falls back to the app name when the item yields no
        // text.
        String name = "";
        Intent sendIntent = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            name = buildShareText(audioItem);
            if (name.length() == 0) {
              name =
                  getString(R.string.listening_to, AppInfo.getAppName(this,
                  appNameResId));
            }
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, name);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (sendIntent != null) {
          startActivity(sendIntent);
          return true;
        }
      }
      break;
    case TRACK_MENU_GROUP_ID_PLAY_TRACK:
    case TRACK_MENU_GROUP_ID_TAP_TO_PLAY:
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio68997");
      return true;
    case TRACK_MENU_GROUP_ID_PAUSE_TRACK:
      // Pause and stop apply only to the row the service is currently on, in this same playlist.
      // For any other row the case breaks, and the method still returns true.
      if (audioService != null && playlist != null &&
          playlist.isSamePlaylist(audioService.getPlaylist()) &&
          playlist.isCurrentIndex(index)) {
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent audioServiceIntent =
            new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass());
        startService(audioServiceIntent);
        return true;
      }
      break;
    case TRACK_MENU_GROUP_ID_STOP_TRACK:
      if (audioService != null && playlist != null &&
          playlist.isSamePlaylist(audioService.getPlaylist()) &&
          playlist.isCurrentIndex(index)) {
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent audioServiceIntent =
            new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
        startService(audioServiceIntent);
        return true;
      }
      break;
    case TRACK_MENU_GROUP_ID_CLEAR_TRACK_POSITION:
      // Resets a track's saved position to 0. For the track the service is on, the player is
      // released first. Both paths end by returning true, with the list redrawn only when an
      // adapter exists.
      if (audioService != null && playlist != null) {
        boolean contains =
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(index);
        if (contains) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          audioService.releasePlayer();
          if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(index),
                0);
          }
        } else if (audioCacheService != null) {
          audioCacheService.setProgress(playlist.getUri(index),
              0);
          contains = true;
        }

        if (contains) {
          RecyclerView.Adapter adapter =
              trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    case TRACK_MENU_GROUP_ID_CACHE:
      // Downloads a track and plays it when the download is done. The play request is wrapped in a
      // PendingIntent that carries the track index, the playlist id, the manager prefix and a
      // nested PendingIntent that loads the saved playlist. Each PendingIntent gets a fresh
      // request code from IdGenerator, so it is a distinct PendingIntent and not a match of an
      // earlier one.
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null && audioItem.isDownloadable() &&
            !audioItem.type.isLiveStream()) {
          int requestCode = IdGenerator.next();
          Playlist playlistCopy = playlist;
          String itemTitle = audioItem.title;
          Intent audioServiceIntent =
              new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this,
              AudioService.class);
          audioServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
              index);
          audioServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
          if (playlistCopy != null) {
            audioServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID",
                playlistCopy.id);
          }
          audioServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
              Radio68997_PlaylistManager.getActionPrefix());
          if (itemTitle != null && !itemTitle.isEmpty()) {
            audioServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE",
                itemTitle);
          }
          Intent playlistLoadIntent =
              Radio68997_PlaylistManager.createLoadIntent(this,
              "Radio68997_playlist.json");
          audioServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(),
              playlistLoadIntent, 0));
          PendingIntent serviceIntent =
              PendingIntent.getService(this, requestCode,
              audioServiceIntent, 0);
          if (serviceIntent != null) {
            // With the cache service bound, the download is requested directly. Otherwise the same
            // request goes through a DOWNLOAD intent to AudioCacheService, carrying the url and
            // the autoplay PendingIntent.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri, false,
                  true, serviceIntent);
            } else {
              Intent cacheDownloadIntent =
                  new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              cacheDownloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI",
                  audioItem.uri);
              cacheDownloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
              cacheDownloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT",
                  serviceIntent);
              startService(cacheDownloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio68997");
          } else {
            Toast.makeText(this,
                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
          return true;
        }
      }
      break;
    case TRACK_MENU_GROUP_ID_QUEUE_DOWNLOAD:
      // Queues the download without autoplay. Like caching, it skips non-downloadable items and
      // live streams; the case then breaks, and true is still returned.
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null && audioItem.isDownloadable() &&
            !audioItem.type.isLiveStream()) {
          if (audioCacheService != null) {
            audioCacheService.queueDownload(audioItem.uri);
          } else {
            Intent cacheDownloadIntent =
                new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            cacheDownloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI",
                audioItem.uri);
            cacheDownloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
            startService(cacheDownloadIntent);
          }
          return true;
        }
      }
      break;
    case TRACK_MENU_GROUP_ID_CANCEL_DOWNLOAD:
      // Cancelling needs a bound cache service; there is no intent fallback here.
      if (playlist != null && audioCacheService != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
          audioCacheService.cancelDownload(audioItem.uri);
          return true;
        }
      }
      break;
    case TRACK_MENU_GROUP_ID_CLEAR_DOWNLOAD:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
          // Deleting the cached copy falls back to a DELETE intent when the cache service is not
          // bound.
          if (audioCacheService != null) {
            audioCacheService.deleteCached(audioItem.uri);
          } else {
            Intent cacheDeleteIntent =
                new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            cacheDeleteIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI",
                audioItem.uri);
            startService(cacheDeleteIntent);
          }
          return true;
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
    // Stores the request first, so both the rationale dialog and onRequestPermissionsResult can
    // find it. Without storage permission it either shows the rationale dialog, whose OK asks for
    // the permission with the ringtone type as request code, or asks at once. With the permission
    // it sets the ringtone and clears the stored request.
    permissionRequestCode = ringtoneType;
    pendingPermissionTrack = itemIndex;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  // Declining clears the stored request, so a later onActivityResult does not
                  // resume it.
                  permissionRequestCode = -1;
                  pendingPermissionTrack = -1;
                  return;
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Radio68997.this,
                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      permissionRequestCode);
                  return;
                default:
                  permissionRequestCode = -1;
                  pendingPermissionTrack = -1;
                  return;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingPermissionTrack = -1;
              }
            });
        return;
      }
      // The request code is the ringtone type. onRequestPermissionsResult maps it back to a
      // RingtoneManager type and reads the index from pendingPermissionTrack.
      ActivityCompat.requestPermissions(this, new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE },
          ringtoneType);
      return;
    }
    switch (ringtoneType) {
    case RINGTONE_TYPE_RINGTONE:
      setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case RINGTONE_TYPE_NOTIFICATION:
      setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case RINGTONE_TYPE_ALARM:
      setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    permissionRequestCode = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults) {
    // Request codes 1 to 3 are the ringtone types stored by setRingtoneWithPermission, and any
    // other code goes to super. The stored request is cleared whatever the outcome.
    switch (requestCode) {
    case RINGTONE_TYPE_RINGTONE:
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAudioAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case RINGTONE_TYPE_NOTIFICATION:
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAudioAsRingtone(pendingPermissionTrack,
            RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case RINGTONE_TYPE_ALARM:
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAudioAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    permissionRequestCode = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the system write-settings screen resumes the stored request only if the grant
    // now holds. setRingtoneWithPermission then checks the storage permission.
    if (requestCode == RC_PERMISSION_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingPermissionTrack != -1) {
          setRingtoneWithPermission(permissionRequestCode,
              pendingPermissionTrack);
        }
      } else {
        permissionRequestCode = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
    // Both buttons share one listener, which tells them apart by the which argument. Dismissing
    // the dialog without a button runs the cancel listener.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button,
        listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(
            onCancelListener).create().show();

  }

  /**
   * Whether write settings permission can be set.
   * 
   * @return Whether write settings permission can be set.
   */
  private boolean canWriteSettings() {
    // Before API 23 there is no runtime write-settings grant, so true is returned.
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
    // Remembers the request and asks the user to open ACTION_MANAGE_WRITE_SETTINGS for this
    // package. The answer arrives in onActivityResult under RC_PERMISSION_WRITE_SETTINGS.
    permissionRequestCode = ringtoneType;
    pendingPermissionTrack = itemIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
              permissionRequestCode = -1;
              pendingPermissionTrack = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
              startActivityForResult(intent,
                  RC_PERMISSION_WRITE_SETTINGS);
              return;
            default:
              permissionRequestCode = -1;
              pendingPermissionTrack = -1;
              return;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingPermissionTrack = -1;
          }
        });
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      // Play hands this screen's playlist to the service and starts its current index. With no
      // playlist it asks for index 0.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent audioServiceIntent =
            new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        audioServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        audioServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
        startService(audioServiceIntent);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68997");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent audioServiceIntent =
            new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass());
        startService(audioServiceIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent audioServiceIntent =
            new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
        startService(audioServiceIntent);
      }
    } else if (id == R.id.prev) {
      // When the service plays this playlist, prev and next go through the service. Otherwise only
      // the local current index moves and the list is redrawn, and playback does not start.
      if (isPlayingPlaylist()) {
        Intent audioServiceIntent =
            new Intent(audioService.getPreviousAction(), null, this,
            audioService.getClass());
        startService(audioServiceIntent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        Intent audioServiceIntent =
            new Intent(audioService.getNextAction(), null, this,
            audioService.getClass());
        startService(audioServiceIntent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
            R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode starts from
      // OFF.
      Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
          ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadBanner(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  private void setCurrentTimeText(String text) {
    // Looks up the time view on first use and skips the update when the layout has none.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void playTrack(int index) {
    // Makes index current in the playlist. If the adapter has an item there and the service is
    // known, it hands the playlist to the service and starts that track. The item comes from the
    // adapter, so the adapter's playlist must match this one. Clearing trackTitleView makes
    // refreshPlaybackUi reload the title. If the service is not bound yet, the play intent is also
    // used to bind, and the connection refreshes the controls.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
    AudioItem audioItem =
        adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent audioServiceIntent =
          new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      audioServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
          index);
      startService(audioServiceIntent);
      trackTitleView = null;

      if (!serviceBound) {
        bindRequested = true;
        bindService(audioServiceIntent, playbackConnection,
            Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Builds each of the two managed dialogs once. The track info layout is kept in trackInfoView,
    // so onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Closing
    // it by OK or by cancel clears showingTrackInfo.
    switch (id) {
    case DIALOG_ID_TRACK_INFO:
      trackInfoView =
          LayoutInflater.from(this).inflate(R.layout.audio_track_info,
          null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(
          R.string.track_info_dialog_title).setView(
              trackInfoView).setPositiveButton(R.string.ok_button,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                      showingTrackInfo = false;
                    }
                  }).setOnCancelListener(
                      new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                        }
                      }).create();
    case DIALOG_ID_GETTING_TRACK_INFO:
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface di) {
          // Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
          // request builds a fresh one. With no lookup running, nothing happens.
          if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;
            Radio68997.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
          }
        }
      });
      return dialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs each time a managed dialog is shown. For track info it fills the view from the
    // trackInfo fields. For the progress dialog it starts the lookup for pendingItem, so the
    // lookup starts again after a rotation that restored pendingItem.
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case DIALOG_ID_TRACK_INFO:
      // Only a dialog opened through showTrackInfo, which sets showingTrackInfo, gets filled.
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }
      TextView title =
          (TextView) trackInfoView.findViewById(R.id.title_text);
      if (title != null) {
        String titleText =
            trackInfoTitle != null &&
            trackInfoTitle.length() > 0 ?
            trackInfoTitle : getString(R.string.track_has_no_title);
        title.setText(titleText);
      }

      {
        // Each optional section shows or hides its heading, line and text together, so a heading
        // is never left without its value. The album, year, shoutcast and description blocks
        // follow the same pattern.
        View artistHeading =
            trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText =
            (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
      }

      {
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText =
            (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
      }

      {
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText =
            (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
      }

      {
        View shoutcastHeading =
            trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine =
            trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText =
            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
      }

      {
        View descriptionHeading =
            trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine =
            trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText =
            (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null &&
            trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text is laid out. trackInfoScrollY
              // holds the offset saved in onSaveInstanceState, or 0 after showTrackInfo.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }

      break;
    case DIALOG_ID_GETTING_TRACK_INFO:
      AudioItem audioItem = pendingItem;
      if (audioItem != null) {
        // A live stream is queried through StreamInfoTask unless its url equals lastBadHtml. That
        // url gets the empty stream info instead, which showTrackInfo shows as the item title
        // alone.
        if (audioItem.type.isLiveStream()) {
          if (isNewBadHtml(audioItem.uri)) {
            pendingItem = audioItem;
            Radio68997LoadListener callback =
                new Radio68997LoadListener(this, audioItem);
            StreamInfoTask task = new StreamInfoTask(callback);
            pendingTask = task;
            task.execute(new String[] { audioItem.uri });
          } else {
            showTrackInfo(audioItem, TrackMetadata2.getEmptyStreamInfo());
          }
        } else {
          // Other tracks get tag metadata: assets through an AssetFileDescriptor, everything else
          // by url through RemoteInfoTask.
          pendingItem = audioItem;
          Radio68997MetadataCallback callback =
              new Radio68997MetadataCallback(this, audioItem);

          if (audioItem.isAsset()) {
            MetadataLoadTask task = new MetadataLoadTask(callback);
            pendingTask = task;
            try {
              String file = audioItem.uri;

              // Asset paths are relative to the playlist folder. For example, folder "music" and
              // url "a.mp3" open "music/a.mp3". A null or empty folder, or a playlist still
              // loading, uses the url as is.
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                file = folder + "/" + file;
              }

              AssetFileDescriptor afd = getAssets().openFd(file);
              task.execute(new AssetFileDescriptor[] { afd });
            } catch (IOException ex) {
              // pendingTask is cleared because execute never ran for it. The error is reported
              // through a runnable posted on the UI handler.
              ex.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Radio68997ErrorRunnable(this,
                    audioItem));
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(callback);
            pendingTask = task;
            task.execute(new String[] { audioItem.uri });
          }
        }
      } else {
        // Without a pending item there is nothing to look up, so a toast runnable is posted and
        // the case is recorded in analytics.
        if (uiHandler != null) {
          uiHandler.post(new Radio68997ToastRunnable(this));
        }
        Analytics.trackEvent("Radio", "Show Track Info",
            "Error (AudioItem null)");
      }
      break;
    default:
      break;
    }
  }

  void showTrackInfo(
      final AudioItem audioItem,
      final TrackMetadata2 info) {
    // Called by the lookup callbacks with their result, and the work is posted to uiHandler. For a
    // stream with a song title, the dialog title is the item title, two line separators, then the
    // song; for example "Station" and "Song" become Station, a blank line, then Song. The
    // shoutcast text puts online or offline status, current and unique listeners, peak, maximum
    // and bitrate on separate lines.
    pendingTask = null;
    pendingItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
          // The empty stream info is compared by identity, so only that exact instance counts as
          // having no data.
          if (info != null &&
              info != TrackMetadata2.getEmptyStreamInfo()) {
            String nl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle =
                  audioItem.title + nl + nl + info.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast =
                getString(info.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline) +
                nl +
                getString(R.string.metadata_current_listeners,
                Integer.valueOf(info.currentListeners),
                Integer.valueOf(info.uniqueListeners)) + nl +
                getString(R.string.metadata_peak_listeners,
                Integer.valueOf(info.peakListeners)) +
                nl +
                getString(R.string.metadata_max_listeners,
                Integer.valueOf(info.maxListeners)) +
                nl +
                getString(R.string.metadata_bitrate,
                Integer.valueOf(info.bitrate));
          } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always cleared here, so their sections stay hidden in this
          // dialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_ID_TRACK_INFO);
          Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(
              audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
    // Applies the mode to both this screen's playlist and the service's, which may be different
    // objects. It then stores the name that getShuffleMode reads.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    if (audioService != null) {
      Playlist playlist = audioService.getPlaylist();
      if (playlist != null) {
        playlist.shuffleMode = shuffleMode;
      }
    }
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
    // The service gets the mode through setRepeatMode and the local playlist through its field.
    // The value is stored under REPEAT_MODE, while PlaylistManagerReceiver sets OFF on each loaded
    // playlist.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  private void showToast(String message) {
    // One Toast is reused, so quick repeated toggles replace the shown text and do not queue
    // several toasts.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setTrackTitle(String title) {
    // statusText mirrors the title, so onSaveInstanceState can save it and the broadcast handlers
    // can compare it with no_track.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
    // -1 means no palette swatch, so the controls background is changed only when a color arrived.
    if (swatchRgb != -1) {
      toolbarColor = swatchRgb;
      LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
      if (view != null) {
        view.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(swatchTitleTextColor);
  }

  private void applyToolbarColors(int swatchTitleTextColor) {

    // Resolves the control tint. It uses the swatch text color when one is given, otherwise the
    // primary color of the toolbar theme. If neither is available, themeColor keeps its previous
    // value, starting at the field default. The accent color comes from the same theme, with
    // themeColor as fallback. SRC_IN replaces the icon colors of play, pause and stop while
    // keeping their shapes.
    if (swatchTitleTextColor == -1) {
      // If swatch didn't work, get theme text color from toolbar theme
      int toolbarThemeId = ThemeUtils.resolveThemeAttr(this,
          R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        swatchTitleTextColor =
            ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
        themeColor = swatchTitleTextColor;
      }
    } else {
      themeColor = swatchTitleTextColor;
    }

    themeAccentColor = themeColor;

    int toolbarThemeId = ThemeUtils.resolveThemeAttr(this,
        R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      themeAccentColor =
          ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), themeColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleTextView =
        (TextView) findViewById(R.id.track_title);
    if (trackTitleTextView != null) {
      trackTitleTextView.setTextColor(themeColor);
    }
    TextView currentTimeTextView =
        (TextView) findViewById(R.id.time_current);
    if (currentTimeTextView != null) {
      currentTimeTextView.setTextColor(themeColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private String getRingtoneTypeName(int type) {
    String name;
    // Only the three RingtoneManager types passed in by setAudioAsRingtone are accepted.
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      name = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      name = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      name = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  private static String getEventName() {
    // Lowercases "Radio", so the result is radio_event.
    return "Radio".toLowerCase() + "_event";
  }

  private void savePlaylist() {
    // The SAVE intent carries only the file name. The playlist itself is handed over through
    // setCurrentPlaylist, which is set before the service is started.
    Intent intent =
        new Intent("com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.action.SAVE", null,
        this, Radio68997_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
        "Radio68997_playlist.json");
    Radio68997_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Hands the given playlist to the audio service, keeping the playing track
   * when the service plays the same tracks.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepare();
        // Both callers assign the playlist field to newPlaylist first, so this compares the
        // service's playlist with the new one. When they do not match but are the same playlist,
        // the playing index is carried over. For a different playlist the method returns without
        // handing anything to the service.
        if (!currentPlaylist.matches(playlist)) {
          if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int playingIndex = currentPlaylist.getCurrentIndex();
          // The service's index is trusted only if it still points at the service's current item.
          // Otherwise the item is looked up in the new list, first as an item and then by url. A
          // result of -1 leaves the new list's index as it was.
          if (playingIndex == -1 ||
              !AudioItem.areSame(currentPlaylist.getItem(playingIndex),
              audioService.getCurrentItem())) {
            // Find new index of current
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              playingIndex = newPlaylist.indexOf(currentItem);
              if (playingIndex == -1) {
                // Fall back to the URL itself
                playingIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              playingIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(playingIndex)) {
            newPlaylist.setCurrentIndex(playingIndex);
          }
        }
        // The new list takes over the service's playback state before it replaces the service's
        // list.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private boolean isPlayingPlaylist() {
    // True when the service's playlist passes isSamePlaylist against this screen's. Broadcast
    // handling, the play/pause buttons and prev/next all key off it.
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean isPhoneAvailable() {
    // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button replaces play only while this same playlist is playing. For any other state
    // or playlist, play is shown.
    boolean showPauseButton = playing && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPauseButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void refreshPlaylist() {
    // Starts an EXPAND run in the manager. The manager gets, through setCurrentPlaylist, a
    // playlist built without resource arrays that carries this screen's path, modes and id, plus
    // the ids of the four resource arrays. It is asked to save the result to the same file that
    // loadPlaylist reads. The spinner starts at once, or when the menu is created.
    Intent intent =
        new Intent("com.mivorio.dev396765.app378077.Radio68997.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio68997_PlaylistManager.class);
    Playlist.PlaylistBuilder builder =
        new Playlist.PlaylistBuilder(this);
    builder.path = "Radio68997/radio_playlist_378077_396765_68997";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio68997_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio68997_track_files);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio68997_track_titles);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio68997_track_descriptions);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio68997_track_types);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
        "Radio68997_playlist.json");
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    updateRefreshAction();
  }

  private void updateRefreshAction() {
    // Defers the spinner through progressPending while the menu item does not exist yet;
    // onCreateOptionsMenu picks it up.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  private void savePlaybackState() {
    // Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
    // playback state and current index, in the activity-private preferences.
    if (layoutManager != null) {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == RecyclerView.NO_POSITION) {
        pos = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(PREF_KEY_LIST_INDEX, pos);
          if (playlist != null) {
            editor.putString(PREF_KEY_PLAYER_STATE,
                playlist.playbackState.name());
            editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void refreshTrackList() {
    // Attaches or updates the adapter, scrolls to the saved position and may start playback. A
    // track from AutoPlayTrack plays when the service is stopped, or is paused on another
    // playlist, and it is cleared either way so it runs once. The start-on-load path plays track 0
    // under the same conditions. Nothing plays unless both the playlist and the service exist.
    if (trackList == null) {
      return;
    }
    if (trackList.getAdapter() == null) {
      trackList.setAdapter(new AudioListAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio68997));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Restore the saved list position
      int pos = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(pos);
      }

    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        boolean matchingPlaylist =
            playlist.isSamePlaylist(audioServicePlaylist);
        if (audioService.isStopped()) {
          playTrack(autoPlayTrack);
        } else if (audioService.isPaused() && !matchingPlaylist) {
          // Paused from some other playlist, so change to this one
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!startPlayOnLoad) {
          return;
        }
        Playlist audioServicePlaylist = audioService.getPlaylist();
        boolean matchingPlaylist =
            playlist.isSamePlaylist(audioServicePlaylist);
        if (audioService.isStopped()) {
          playTrack(0);
        } else if (audioService.isPaused() && !matchingPlaylist) {
          // Paused from some other playlist, so change to this one
          playTrack(0);
        }
      }
      startPlayOnLoad = false;
    }
  }

  private boolean isNewBadHtml(String url) {
    // True for any url other than lastBadHtml; a null url is never new.
    return url != null && !url.equals(lastBadHtml);
  }

  private void refreshPlaybackUi() {
    // Acts only when the service plays this playlist. removeCallbacks runs before each post, so
    // progressUpdater is never queued twice. The title is set only while the title view has not
    // been looked up yet.
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int time = audioService.getPosition();
        // A position of -1 from the service shows 0:00.
        setCurrentTimeText(time != -1 ?
            TimeFormatter.format(time) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater,
              1000L);
        }
      } else {
        setCurrentTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private ServiceConnection playbackConnection =
      new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
          // The binder exposes the service through serviceRef. If the service's playlist is
          // non-empty and the same as this screen's, it replaces the local object, so both share
          // one instance and the adapter switches to it. An empty or missing service playlist is
          // replaced by this screen's, and a different non-empty one is left alone. Pending
          // autoplay runs after that, with AutoPlayTrack taking precedence over startPlayOnLoad.
          ServiceBinder binder = (ServiceBinder) service;
          audioService = (AudioService) binder.serviceRef.get();
          serviceBound = true;

          refreshPlaybackUi();
          if (audioService != null && isPlayingPlaylist() &&
              audioService.getPlaybackState() ==
              AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.stop();
            }
          }

          if (playlist != null && audioService != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null &&
                audioServicePlaylist.size() != 0) {
              if (playlist.isSamePlaylist(audioServicePlaylist)) {
                playlist = audioServicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                if (adapter != null) {
                  adapter.setPlaylist(audioServicePlaylist);
                }
              }
            } else {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
            }

            if (autoPlayTrack >= 0) {
              playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              startPlayOnLoad = false;
              return;
            }
            if (startPlayOnLoad) {
              playTrack(0);
              startPlayOnLoad = false;
            }
          }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
          // Only the bound flag is cleared; audioService keeps its reference.
          serviceBound = false;
        }
      };

  private ServiceConnection cacheConnection =
      new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
          // Points the cache at its files, asks it to load this screen's cache file, then starts a
          // CacheSyncTask, which onStop cancels.
          ServiceBinder binder = (ServiceBinder) service;
          audioCacheService = (AudioCacheService) binder.serviceRef.get();
          cacheBound = true;
          audioCacheService.setCurrentFile("audio_cache.dat");
          audioCacheService.requestLoad("Radio68997_cache.dat");
          cacheTask = new CacheSyncTask();
          cacheTask.activity = Radio68997.this;
          cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
          cacheBound = false;
          trackInfoLoader = null;
        }

      };

  // Toggles the current time view to make it blink
  private BlinkTimer blinker =
      new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
          // Each run applies blinkOn and then flips it, so runs alternate between visible and
          // invisible. blinkOn starts false, so the first run hides the view.
          if (currentTimeView != null) {
            currentTimeView.setVisibility(
                blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
          }
        }
      });
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public final void run() {
          // Updates the position once and reposts itself after 1000 ms while the service plays, so
          // it stops by itself after a pause or stop. It posts through the seek bar when one is
          // held, otherwise through the time view. A position of -1 shows 0:00 and goes to the
          // seek bar unchanged.
          if (audioService != null) {
            if (seekBar != null) {
              int pos = audioService.getPosition();
              if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
              } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
              }
              if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
              }
            } else {
              int pos = audioService.getPosition();
              if (pos != -1) {
                setCurrentTimeText(TimeFormatter.format(pos));
              } else {
                setCurrentTimeText("0:00");
              }
              if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressUpdater,
                    1000L);
              }
            }
          }
        }
      };

  /**
   * 24 hours in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, which fits in the int arithmetic
   * before it is widened to long.
   */
  private static final long ONE_DAY_MILLIS =
      1000 * 60 * 60 * 24;
  /**
   * Ids of the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
  private static final int DIALOG_ID_TRACK_INFO = 2;
  /**
   * Context menu group ids. onContextItemSelected switches on them while the item id carries the
   * track position, so they must stay distinct from one another.
   */
  private static final int TRACK_MENU_GROUP_ID_PLAY_TRACK = 15;
  private static final int TRACK_MENU_GROUP_ID_PAUSE_TRACK = 16;
  private static final int TRACK_MENU_GROUP_ID_STOP_TRACK = 17;
  private static final int TRACK_MENU_GROUP_ID_CLEAR_TRACK_POSITION = 18;
  private static final int TRACK_MENU_GROUP_ID_TAP_TO_PLAY = 14;
  private static final int TRACK_MENU_GROUP_ID_CACHE = 11;
  private static final int TRACK_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
  private static final int TRACK_MENU_GROUP_ID_CLEAR_DOWNLOAD = 19;
  private static final int TRACK_MENU_GROUP_ID_QUEUE_DOWNLOAD = 12;
  private static final int TRACK_MENU_GROUP_ID_INFO = 6;
  private static final int TRACK_MENU_GROUP_ID_SHARE = 4;
  private static final int TRACK_MENU_GROUP_ID_ALARM = 3;
  private static final int TRACK_MENU_GROUP_ID_NOTIFICATION = 2;
  private static final int TRACK_MENU_GROUP_ID_RINGTONE = 1;
  /**
   * Request code for the system write-settings screen, kept apart from the ringtone types 1 to 3
   * that serve as permission request codes.
   */
  private static final int RC_PERMISSION_WRITE_SETTINGS = 50;
  /**
   * Ringtone kinds chosen from the context menu. They double as runtime permission request codes
   * and are mapped to RingtoneManager types before use.
   */
  private static final int RINGTONE_TYPE_ALARM = 3;
  private static final int RINGTONE_TYPE_NOTIFICATION = 2;
  private static final int RINGTONE_TYPE_RINGTONE = 1;

  private static boolean initialFlag = true;

  /**
   * -1 until onCreate resolves it through AppInfo.
   */
  int appNameResId = -1;
  /**
   * -1 in both fields means no ringtone request is waiting. pendingPermissionTrack holds the track
   * index.
   */
  private int permissionRequestCode = -1;

  private int pendingPermissionTrack = -1;
  private LocalBroadcastManager broadcastManager;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Held from the first connection until onDestroy; onServiceDisconnected and onStop leave it set.
   */
  private AudioService audioService;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private TrackInfoTask trackInfoLoader;
  private PlayerType streamType =
      PlayerType.STREAM;

  /**
   * Started on each cache service connection and cancelled in onStop.
   */
  private CacheSyncTask cacheTask;

  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  private TextView trackTitleView;
  /**
   * The playlist shown in the list. After the playback connection or syncServicePlaylist, it may
   * be the same object as the service's.
   */
  private Playlist playlist;

  private View trackInfoView;
  private Toast toast = null;

  private int toolbarColor;
  /**
   * The last title passed to setTrackTitle, kept across rotation.
   */
  private String statusText;
  /**
   * Tint used until applyToolbarColors resolves a theme or swatch color.
   */
  private int themeColor = 0xDFFFFFFF;
  private int themeAccentColor = 0xDFFFFFFF;

  /**
   * serviceBound is set on connect, and bindRequested covers the gap between bindService and
   * onServiceConnected.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareOptionVisible = true;
  private boolean blinkOn = false;

  /**
   * Track info dialog state. showTrackInfo fills these fields, onPrepareDialog shows them and
   * onSaveInstanceState carries them across rotation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle, trackInfoAlbum,
      trackInfoArtist, trackInfoYear,
      trackInfoShoutcast, trackInfoDescription;
  /**
   * Marked volatile, so a write from any thread is seen by the others. isNewBadHtml compares urls
   * against it.
   */
  volatile String lastBadHtml;
  /**
   * Created while the activity is constructed, so it posts to the looper of that thread.
   */
  private final Handler uiHandler = new Handler();
  /**
   * The track whose info is being fetched. A non-null value also tells onCreate, after a rotation,
   * that a lookup was running.
   */
  AudioItem pendingItem;

  private boolean retainingInstance;

  private int lastRotation = -1;

  /**
   * Track to play once the playlist and the service are ready, or -1 for none; it is reset to -1
   * after use.
   */
  private int autoPlayTrack = -1;
  private boolean startPlayOnLoad;

  /**
   * True when the resource arrays describe a playlist the manager must expand. It decides between
   * loading or expanding through the manager and building the playlist from resources.
   */
  private boolean playlistExpandable;

  /**
   * The running info lookup, cancelled by onDestroy or by cancelling the progress dialog.
   */
  TrackInfoTask2 pendingTask;
  private MenuItem refreshMenuItem;
  /**
   * progressPending asks onCreateOptionsMenu to start the spinner, and refreshActionNeeded keeps
   * the refresh item in the menu.
   */
  private boolean progressPending;
  private boolean refreshActionNeeded;

  private TextView currentTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Keys in the activity-private preferences written by savePlaybackState and read by
   * refreshTrackList.
   */
  private static final String PREF_KEY_LIST_INDEX =
      "listIndex";
  private static final String PREF_KEY_CURRENT_TRACK =
      "currentTrack";
  private static final String PREF_KEY_PLAYER_STATE =
      "playerState";
  /**
   * Keys in the shared AudioActivity preferences file.
   */
  private static final String PREF_KEY_REPEAT_MODE =
      "REPEAT_MODE";
  private static final String PREF_KEY_PLAYLIST_MODE =
      "PLAYLIST_MODE";

  /**
   * Bundle keys shared by onSaveInstanceState and onCreate; renaming one loses that value on the
   * next restore.
   */
  private static final String STATE_KEY_STATUS_TEXT =
      "StatusText";
  private static final String STATE_KEY_START_PROGRESS_WHEN_ACTION_READY =
      "StartProgressWhenActionReady";
  private static final String STATE_KEY_NEED_REFRESH_ACTION =
      "NeedRefreshAction";
  private static final String STATE_KEY_PLAYLIST_IS_EXPANDABLE =
      "PlaylistIsExpandable";
  private static final String STATE_KEY_LAST_BAD7_HTML =
      "LastBad7Html";
  private static final String STATE_KEY_GETTING_TRACK_INFO =
      "GettingTrackInfo";
  private static final String STATE_KEY_TRACK_INFO_TITLE =
      "TrackInfoTitle";
  private static final String STATE_KEY_TRACK_INFO_ALBUM =
      "TrackInfoAlbum";
  private static final String STATE_KEY_TRACK_INFO_ARTIST =
      "TrackInfoArtist";
  private static final String STATE_KEY_TRACK_INFO_YEAR =
      "TrackInfoYear";
  private static final String STATE_KEY_TRACK_INFO_SHOUTCAST =
      "TrackInfoShoutcast";
  private static final String STATE_KEY_TRACK_INFO_DESCRIPTION =
      "TrackInfoDescription";
  private static final String STATE_KEY_TRACK_INFO_SCROLL_Y =
      "TrackInfoScrollY";
  private static final String STATE_KEY_SHOWING_TRACK_INFO =
      "ShowingTrackInfo";

  private static MivorioActivity.ParentChecker parentChecker =
      new MivorioActivity.ParentChecker();
}
