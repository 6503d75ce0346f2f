/*
 * Shows one radio playlist in a RecyclerView with transport buttons, and keeps that view in step
 * with AudioService playback and AudioCacheService cache states. The playlist is either built
 * straight from the Radio68977_track_* resource arrays in onCreate or arrives later through
 * PlaylistManagerReceiver after a LOAD or EXPAND request; either way it ends up in the playlist
 * field, which is also handed to the audio service with setPlaylist. Service callbacks, local
 * broadcasts and the progressUpdater and blinkAnimator runnables all read and write the same
 * fields, so the title view and seek bar are dropped in onStop and looked up again lazily. Track
 * info uses two managed dialogs: showing dialog 3 starts a lookup whose result fills the
 * trackInfo* fields and opens dialog 2. Setting a track as a sound runs through a write-settings
 * step and a storage permission step, carrying the request across them in pendingPermissionRequest
 * and pendingPermissionTrack.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Screen for one radio playlist with a play/pause/stop bar and a track list. It binds to
 * AudioService only between onStart and onStop. It gets playlists from Radio68977_PlaylistManager
 * through local broadcasts, and that manager keeps the playlist in "Radio68977_playlist.json".
 */
public class Radio68977 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
   
   /**
    * Playlist shown in the list and passed to the audio service through setPlaylist. It is
    * replaced when the manager broadcasts PLAYLIST_LOADED or PLAYLIST_EXPANDED, and by the
    * service's own instance when onServiceConnected finds the same playlist there; it stays null
    * until one of those paths or the direct build in onCreate has run.
    */
   private Playlist playlist;
   /**
    * Set in onCreate; several handlers call recyclerView.getAdapter() without a null check, so it
    * must exist before any broadcast or click arrives.
    */
   protected RecyclerView recyclerView;
   /**
    * Gives the first fully visible row that savePlaybackState stores as listIndex, and receives
    * the scroll that updatePlaylistView restores from it.
    */
   protected LinearLayoutManager layoutManager;
   /**
    * Elapsed-time label, found lazily by setTimeText. It also hosts progressUpdater posts when the
    * seek bar is absent, and blinkAnimator toggles its visibility.
    */
   private TextView timeCurrentView;
   /**
    * Set to null in onStop; the Stopped branch of the service receiver looks it up again, and
    * progressUpdater posts on it whenever it is present.
    */
   private SeekBar seekBar;
   /**
    * When true, the next updatePlaylistView or onServiceConnected starts track 0 and both then
    * clear it; onCreate resets it to false.
    */
   private boolean autoPlayPending;
   /**
    * Registered in onStart and unregistered and nulled in onStop, so the null check in onStart
    * registers it once per start.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   /**
    * These four flags decide which context menu entries onCreateTrackMenu adds and which of them
    * onContextItemSelected acts on; the ringtone entry additionally needs hasPhoneService.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   /**
    * -1 means the app name resource id has not been looked up yet; onCreate fills it once, and the
    * share texts pass it to AppInfo.getAppName.
    */
   int appNameResId = -1;
   /**
    * Refresh item from the options menu, or null before the menu is created or when
    * needRefreshAction is false; the refresh animation expands and collapses its action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers that the refresh animation was asked for while refreshMenuItem was still null, so
    * onCreateOptionsMenu can start it once the item exists; saved and restored with the instance
    * state.
    */
   private boolean startProgressWhenReady;
   /**
    * Delivers the service, ringtone and playlist manager broadcasts to the three receivers
    * registered in onStart.
    */
   private LocalBroadcastManager localBroadcastManager;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * True when Playlist.isExpandable reports that the track arrays go through the manager. In that
    * case onStop saves the playlist and onRestart reloads or re-expands it; otherwise the playlist
    * is built once in onCreate.
    */
   private boolean playlistExpandable;
   /**
    * Keeps the refresh item in the options menu; set whenever the playlist is expandable and saved
    * across recreation.
    */
   private boolean needRefreshAction;
   /**
    * Play and pause replace each other through updatePlayPauseButtons; all three buttons send
    * their actions to the service from onClick.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private TextView trackTitleView;
   /**
    * Last text given to setTrackTitle, kept even while the view is missing. It is saved as
    * StatusText, and the receiver compares it with the no_track string so that a stop does not
    * blank that placeholder.
    */
   private String statusText;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Swatch color from onToolbarSwatchReady, used as the background of the controls bar.
    */
   private int toolbarColor;
   private TrackInfoTask cacheTask;

   /**
    * Static, so one checker is shared by every instance of this activity.
    */
   private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
   private static boolean defaultEnabled = true;

   /**
    * Request code 1, 2 or 3 carried across the write-settings screen and the permission prompt, or
    * -1 when nothing is pending; always reset together with pendingPermissionTrack.
    */
   private int pendingPermissionRequest = -1;
   /**
    * Holds the track index handed to requestWriteSettings / requestStoragePermission. It is -1
    * when nothing is pending.
    */
   private int pendingPermissionTrack = -1;

   /**
    * Sound types sent to SetRingtoneService as RINGTONE_TYPE and named by getSoundTypeName; 3 is
    * not among them, so getSoundTypeName(3) throws.
    */
   private static final int RINGTONE_TYPE = 1;
   private static final int NOTIFICATION_SOUND_TYPE = 2;
   private static final int ALARM_SOUND_TYPE = 4;

   /**
    * These request codes double as context menu group ids and as runtime permission request codes,
    * and REQUEST_CODE_ALARM + 1, which is 4, is the share group. 50 only tags the result of the
    * write-settings screen.
    */
   private static final int REQUEST_CODE_RINGTONE = 1;
   private static final int REQUEST_CODE_NOTIFICATION = 2;
   private static final int REQUEST_CODE_ALARM = 3;
   private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

   /**
    * True while the track info dialog should be visible. Cleared by its OK button or by cancel,
    * saved across recreation, and checked by onPrepareDialog before it fills the view.
    */
   boolean showingTrackInfo;
   /**
    * Context menu group of the track info entry; the item id in that group is the track index.
    */
   private static final int GET_TRACK_INFO_MENU_ITEM_GROUP = 6;
   /**
    * Managed dialog ids: showing DIALOG_LOADING_INFO starts the lookup in onPrepareDialog, and
    * DIALOG_TRACK_INFO displays the result.
    */
   private static final int DIALOG_LOADING_INFO = 3;
   private static final int DIALOG_TRACK_INFO = 2;
   /**
    * Content of the track info dialog, inflated in onCreateDialog and filled in onPrepareDialog;
    * its scroll view supplies the saved TrackInfoScrollY.
    */
   private View trackInfoView;
   /**
    * Bound AudioService, set in onServiceConnected and cleared only in onDestroy; null before the
    * first connection.
    */
   private AudioService audioService;
   /**
    * Read again from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * True once bindService for the cache service has returned true; onStop unbinds only when it is
    * set.
    */
   private boolean cacheBound;
   /**
    * Bound cache service. While it is null, the cache menu actions fall back to sending intents to
    * AudioCacheService.
    */
   private AudioCacheService audioCacheService;
   /**
    * Started on each cache service connection and cancelled in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Single reused Toast, so showToast replaces the text of a visible toast instead of queueing
    * another one.
    */
   private Toast toast = null;
   /**
    * Tint for the control icons and texts, replaced by applyToolbarColor; the accent color is
    * derived from it there.
    */
   private int themeColor = 0xdfffffff;
   private int themeAccentColor = 0xdfffffff;
   /**
    * Text, scroll offset and subject of the track info dialog. They are written by showTrackInfo
    * or the metadata callback, read in onPrepareDialog, and saved in onSaveInstanceState so that
    * the dialog survives recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched; non-null means a lookup is pending. It is saved as
    * GettingTrackInfo, and on restore it makes onCreate request the playlist with a max age of 0.
    */
   AudioItem trackInfoItem;
   /**
    * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy, and
    * cleared when a result arrives.
    */
   TrackInfoTask2 trackLoader;
   /**
    * isNewHtml compares a stream's uri with this value: a uri equal to it is not fetched again and
    * gets empty stream info instead. Saved as LastBad7Html; being volatile, a write made on
    * another thread is visible to the UI thread.
    */
   volatile String lastBadHtml;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean retainingInstance;
   /**
    * serviceBinding marks a bind request in flight and serviceBound a live connection. onStart
    * skips binding while either is set, and onStop unbinds if either is set.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;

   /**
    * Chooses in onCreateOptionsMenu between pinning the share action to the toolbar and removing
    * it.
    */
   private boolean shareMenuVisible = true;
   /**
    * Visibility the next blinkAnimator tick applies to the time label; flipped on every tick.
    */
   private boolean timeVisible = false;

   /**
    * Created while the activity is constructed, so it posts to that thread's looper. Used for the
    * error and toast runnables and for the dialog work in showTrackInfo.
    */
   private final Handler uiHandler = new Handler();
   /**
    * Display rotation recorded in onCreate; -1 until then.
    */
   private int initialRotation = -1;
   /**
    * Track index from the AutoPlayTrack extra, or -1 for none. It is played and reset either by
    * updatePlaylistView, once both playlist and service exist, or by onServiceConnected.
    */
   private int pendingAutoPlayTrack = -1;

   @Override
   protected boolean isParentReachable() {
      return activityHelper.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio68977_activity_title);
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Updates the controls from AudioService broadcasts; registered in onStart for STATE_CHANGED,
    * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         // Broadcasts are dropped while the service plays another playlist, so that playback does
         // not change this screen's controls; isPlayingThisPlaylist is also false while the
         // service is unbound.
         if (!isPlayingThisPlaylist()) {
            return;
         }
         if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
            // The STATE extra must name an AudioService.PlaybackState constant; Enum.valueOf
            // throws on null or on an unknown name.
            final String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
            intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(state)) {
               // Stopped, Preparing and Playing start the time blink, while Paused stops it and
               // leaves the label steadily visible.
               case Stopped:
                  // seekBar is nulled in onStop, so it is looked up again before being reset to 0.
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (blinkAnimator != null && timeCurrentView != null) {
                     blinkAnimator.start();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  // On stop the title is blanked unless it shows the no_track placeholder, which
                  // is kept.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkAnimator != null) {
                     blinkAnimator.stop();
                  }
                  if (timeCurrentView != null) {
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  break;
               // Preparing shows the service's now-playing text and resets time and seek bar to
               // zero before playback begins.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (blinkAnimator != null && timeCurrentView != null) {
                     blinkAnimator.start();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
               // updatePlayerView reads the current position and schedules progressUpdater.
               case Playing:
                  updatePlayerView();
                  updatePlayPauseButtons(true);
                  if (blinkAnimator != null && timeCurrentView != null) {
                     blinkAnimator.start();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  break;
            }
            // Every state change refreshes all rows, so their play state markers follow the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
            // The position extra defaults to 0; the label is updated even when the seek bar is
            // absent.
            if (seekBar != null) {
               final int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            } else {
               final int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(position));
            }
         } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
            // Missing or empty text becomes the no_track placeholder. While the service is
            // stopped, new text is blanked unless the title already shows that placeholder:
            // stopped with title "Song A" and incoming "Song B" gives "".
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  text = "";
               }
            }
            setTrackTitle(text);
         } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {

         } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
            // An error message replaces the title text; a broadcast without one is ignored.
            String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Reacts to Radio68977_PlaylistManager results. The new playlist is read from the manager's
    * static getCurrentPlaylist(), never from the intent.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev396765.app378077.Radio68977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, since afterwards the check would
            // compare against the new list; it is also true when the service holds no playlist
            // yet.
            boolean playingThisPlaylist = audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            // Each loaded playlist gets repeat OFF, while shuffle comes from getShuffleMode,
            // evaluated while the old playlist is still in the field.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Radio68977_PlaylistManager.getCurrentPlaylist();
            // With no playlist in the manager the broadcast is ignored and the list keeps its old
            // content.
            if (newPlaylist == null) {
               return;
            }
            playlist = newPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            updateServicePlaylist(playlist);
            updatePlaylistView();
            // The loaded list is written back, now carrying the modes applied above.
            savePlaylist();
            if (playingThisPlaylist) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
            }
            updatePlayerView();
            // updatePlayerView does not touch the blink, so a paused player needs it stopped here.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
               if (blinkAnimator != null) {
                  blinkAnimator.stop();
               }
            }
         } else if ("com.mivorio.dev396765.app378077.Radio68977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to rebuilding the playlist from the resource arrays.
            expandPlaylist();
         } else if ("com.mivorio.dev396765.app378077.Radio68977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same hand-over as PLAYLIST_LOADED but without savePlaylist, because the EXPAND
            // request asked the manager to save after expanding. The refresh animation stops even
            // when no playlist is available.
            boolean playingThisPlaylist = audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Radio68977_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               updateServicePlaylist(playlist);
               updatePlaylistView();
               if (playingThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            stopRefreshAnimation();
         } else if ("com.mivorio.dev396765.app378077.Radio68977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.mivorio.dev396765.app378077.Radio68977.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status name must match a PlaylistStatus constant; of the listed statuses only
            // ERROR_EXPANDING has an effect, ending the refresh animation that expandPlaylist
            // started.
            final String statusString = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
               }
            }
         }
      }
   }

   // Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
   private void updateServicePlaylist(Playlist newPlaylist) {
      // Does nothing until the service is bound. Both callers assign the field before calling, so
      // playlist and newPlaylist are the same object here.
      if (audioService != null && newPlaylist != null) {
         Playlist current = audioService.getPlaylist();
         if (current != null) {
            Playlist.prepare();
            // When the service's list does not match, its current track is carried over, but only
            // for the same playlist; for a different playlist the method returns and the service
            // keeps what it has.
            if (!current.matches(playlist)) {
               if (!current.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service list's own index is used only if its item is the track the service is
               // on; otherwise that track is looked up in the new list, first as an item and then
               // by uri. Example: the service is on "b" at index 2, the new list holds "b" at 1,
               // so index 1 is selected.
               int currentIndex = current.getCurrentIndex();
               if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     currentIndex = newPlaylist.indexOf(currentItem);
                     if (currentIndex == -1) {
                        currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     currentIndex = -1;
                  }
               }
               // An index of -1 or out of range leaves the new list's own current index.
               if (newPlaylist.isValidIndex(currentIndex)) {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }
            // The new list takes over the service's playback state, which savePlaybackState later
            // stores as playerState.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         // 3 is the same player type sent as the PLAYER_TYPE extra when binding in onStart.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   private Playlist.ShuffleMode getShuffleMode() {
      // Order: stored PLAYLIST_MODE, then the current playlist's mode, then the service's, then
      // SEQUENTIAL. A stored name that is no ShuffleMode constant makes valueOf throw.
      String storedMode = getPlaybackPreferences().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
      if (mode == null) {
         if (playlist != null) {
            return playlist.shuffleMode;
         }
         if (audioService != null) {
            return audioService.getShuffleMode();
         }
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   private SharedPreferences getPlaybackPreferences() {
      // The file that setShuffleMode and setRepeatMode write PLAYLIST_MODE and REPEAT_MODE to.
      return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
   }

   private void requestPlaylistLoad(long maxAgeMillis) {
      // Loads Radio68977_playlist.json through the manager; PlaylistManagerReceiver handles the
      // outcome. Callers pass a max age of 0 or 86,400,000 ms (24 × 60 × 60 × 1000, one day).
      Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68977.PlaylistManager.action.LOAD", null, this, Radio68977_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68977_playlist.json");
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68977.PlaylistManager.action.SAVE", null, this, Radio68977_PlaylistManager.class);
      // The intent carries only the file name; the playlist reaches the manager through the static
      // setCurrentPlaylist, which therefore runs before startService.
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68977_playlist.json");
      Radio68977_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void updatePlaylistView() {
      // The adapter is made once and reused; later calls only swap its playlist.
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68977));
      } else {
         AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
         if (listAdapter != null) {
            listAdapter.setPlaylist(playlist);
         }
      }
      // Restores the row saved as listIndex by savePlaybackState, or row 0 if nothing was saved.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
      // Without a playlist or a service, a pending autoplay is kept for a later call or for
      // onServiceConnected.
      if (playlist == null || audioService == null) {
         return;
      }
      // A requested track plays only when the service is stopped, or paused on a different
      // playlist, so playback already running is not interrupted. The request is cleared either
      // way, so it fires at most once.
      if (pendingAutoPlayTrack >= 0) {
         boolean isAudioServiceReadyToPlay = audioService.isStopped();
         Playlist currentPlaylist = audioService.getPlaylist();
         boolean isDifferentPlaylist = !playlist.isSamePlaylist(currentPlaylist);
         if (isAudioServiceReadyToPlay || (audioService.isPaused() && isDifferentPlaylist)) {
            playTrack(pendingAutoPlayTrack);
         }
         pendingAutoPlayTrack = -1;
      } else {
         // Without an explicit track, autoPlayPending asks for track 0 under the same condition.
         if (!autoPlayPending) {
            return;
         }
         boolean isAudioServiceReadyToPlay = audioService.isStopped();
         Playlist currentPlaylist = audioService.getPlaylist();
         boolean isDifferentPlaylist = !playlist.isSamePlaylist(currentPlaylist);
         if (isAudioServiceReadyToPlay || (audioService.isPaused() && isDifferentPlaylist)) {
            playTrack(0);
         }
      }
      autoPlayPending = false;
   }

   /**
    * Rebuilds the playlist from the Radio68977_track_* resource arrays through the manager. The
    * manager broadcasts PLAYLIST_EXPANDED or an ERROR_EXPANDING status when done, and saves the
    * result itself. The key, source and owner id match those used for the direct build in
    * onCreate.
    */
   private void expandPlaylist() {
      // The service intent is built on the application context.
      Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68977.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68977_PlaylistManager.class);
      // The builder gets only path, source, modes and id, without fromResources; the result
      // reaches the manager through setCurrentPlaylist, and the track arrays travel as resource
      // ids.
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.path = "Radio68977/radio_playlist_378077_396765_68977";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.id = getClass().getName();
      Playlist playlistBuilt = builder.build();
      Radio68977_PlaylistManager.setCurrentPlaylist(playlistBuilt);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68977_track_files);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68977_track_titles);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68977_track_descriptions);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68977_track_types);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68977_playlist.json");
      // This flag asks the manager to save after expanding, which is why the receiver's
      // PLAYLIST_EXPANDED branch does not call savePlaylist.
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // Started once the request is sent, and stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING
      // status.
      startRefreshAnimation();
   }

   private void startRefreshAnimation() {
      // If the menu item does not exist yet, for example while onCreate runs before the options
      // menu is built, the flag stays set and onCreateOptionsMenu starts the animation later.
      startProgressWhenReady = true;
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
   }

   private void stopRefreshAnimation() {
      // The flag is cleared as well, so a recreated menu does not restart the animation.
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   private void updatePlayerView() {
      // Does nothing while unbound or while the service is on another playlist.
      if (audioService == null) {
         return;
      }
      if (isPlayingThisPlaylist()) {
         if (audioService.hasTrack()) {
            // The title is written only when trackTitleView is null, that is after onStop or
            // playTrack dropped it; otherwise the broadcasts keep it current.
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            final int position = audioService.getPosition();
            String time = "0:00";
            // A position of -1 shows "0:00".
            if (position != -1) {
               time = TimeFormatter.format(position);
               setTimeText(time);
            } else {
               setTimeText("0:00");
            }
            // Removing first keeps a single 1000 ms progressUpdater chain when this runs several
            // times in a row.
            if (audioService.isPlaying()) {
               if (timeCurrentView != null) {
                  timeCurrentView.removeCallbacks(progressUpdater);
                  timeCurrentView.postDelayed(progressUpdater, 1000);
               }
            }
         } else {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * True when the service's playlist is this screen's playlist, whatever the playback state;
    * false while unbound or with no playlist.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(
            audioService.getPlaylist());
   }

   /**
    * Refreshes seek bar and time once per second. It reposts itself only while the service plays,
    * so pausing or stopping ends the chain.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService == null) {
            return;
         }
         // Posts on the seek bar when present, otherwise on the time label.
         if (seekBar != null) {
            final int position = audioService.getPosition();
            if (position != -1) {
               seekBar.setProgress(position);
               String time = TimeFormatter.format(position);
               setTimeText(time);
            } else {
               seekBar.setProgress(position);
               setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         } else {
            final int position = audioService.getPosition();
            if (position != -1) {
               String time = TimeFormatter.format(position);
               setTimeText(time);
            } else {
               setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               timeCurrentView.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * Stores the first fully visible row, the current track index and the playback state name in
    * the activity's private preferences; commit writes synchronously. Called from onPause and
    * before a refresh.
    */
   private void savePlaybackState() {
      if (layoutManager == null) {
         return;
      }
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, and is stored as 0.
      if (firstVisible == -1) {
         firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putInt("listIndex", firstVisible);
            if (playlist != null) {
               editor.putString("playerState", playlist.playbackState.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }

   private void setTimeText(String timeText) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(timeText);
      }
   }

   /**
    * Each tick applies timeVisible and then flips it: starting from false, the first tick hides
    * the label and the next shows it. The tick timing lives in BlinkTimer.
    */
   private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (timeCurrentView == null) {
            return;
         }
         timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
         timeVisible = !timeVisible;
      }
   });

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
      // -1 means no swatch; the controls bar keeps its color, but text tinting still runs.
      if (swatchColor != -1) {
         toolbarColor = swatchColor;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarColor(bodyTextColor);
   }

   private void applyToolbarColor(int overallColor) {
      // With -1 the toolbar theme's primary color is used, and the previous color is kept if the
      // attribute resolves to 0; any other value is used directly.
      if (overallColor == -1) {
         int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
         }
      } else {
         themeColor = overallColor;
      }
      // The accent defaults to the base color and is derived from the toolbar theme when one
      // resolves.
      themeAccentColor = themeColor;
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), themeColor);
      }
      // Play, pause and stop icons are tinted with SRC_IN, and the title and time texts recolored,
      // each only if the view is present in the layout.
      ImageView playDrawable = (ImageView) findViewById(R.id.play);
      if (playDrawable != null) {
         playDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseDrawable = (ImageView) findViewById(R.id.pause);
      if (pauseDrawable != null) {
         pauseDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView titleText = (TextView) findViewById(R.id.track_title);
      if (titleText != null) {
         titleText.setTextColor(themeColor);
      }
      TextView timeText = (TextView) findViewById(R.id.time_current);
      if (timeText != null) {
         timeText.setTextColor(themeColor);
      }
      ImageView stopDrawable = (ImageView) findViewById(R.id.stop);
      if (stopDrawable != null) {
         stopDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Needed before onStart registers the receivers.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio68977_activity_title);
      boolean gettingTrackInfo = false;
      // The controls stub is switched to radio_controls before inflating, and NO_ID keeps the
      // inflated root's own id; if inflation yields no view, the stub is hidden.
      ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
      if (musicControls != null) {
         musicControls.setLayoutResource(R.layout.radio_controls);
         musicControls.setInflatedId(View.NO_ID);
         View controlsView = musicControls.inflate();
      if (controlsView == null) {
         musicControls.setVisibility(View.GONE);
      }
   }
   // Buttons are cached in fields; updatePlayPauseButtons looks them up again if they are still
   // null.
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
   recyclerView = (RecyclerView) findViewById(R.id.recycler);
   // A fixed size lets RecyclerView skip a full relayout when only item content changes.
   recyclerView.setHasFixedSize(true);
   layoutManager = new LinearLayoutManager(this);
   recyclerView.setLayoutManager(layoutManager);
   if (appNameResId == -1) {
      appNameResId = AppInfo.getAppNameResId(this);
   }
   // Restores what onSaveInstanceState wrote, under the same keys; a saved GettingTrackInfo item
   // means a lookup was under way.
   if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
         gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
      statusText = savedInstanceState.getString("StatusText");
      // Puts the saved status text back into the title.
      if (statusText != null) {
         setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
   }
   Intent intent = getIntent();
   if (intent != null) {
      // AutoPlayTrack defaults to -1, meaning no track.
      pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
      intent.getBooleanExtra("fromNotification",false);
   }
   autoPlayPending = false;
   // Only one manager request runs at a time. When none is running, the playlist is either loaded
   // through the manager or, if not expandable, built directly from the four resource arrays.
   if (!Radio68977_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio68977_track_types, R.array.Radio68977_track_files);
      if (playlistExpandable) {
         needRefreshAction = true;
         // Visible or pending track info requests a max age of 0, otherwise one day.
         boolean gettingRemoteInfo = showingTrackInfo || gettingTrackInfo;
         requestPlaylistLoad(gettingRemoteInfo ? 0 : 24 * 60 * 60 * 1000);
      } else {
         Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
         builder.path = "Radio68977/radio_playlist_378077_396765_68977";
         Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio68977_track_files, R.array.Radio68977_track_titles, R.array.Radio68977_track_descriptions, R.array.Radio68977_track_types);
         resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
         resourceBuilder.shuffleMode = getShuffleMode();
         resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
         resourceBuilder.id = getClass().getName();
         playlist = resourceBuilder.build();
         // audioService is still null here, so this only sets the adapter and the scroll; any
         // autoplay waits for onServiceConnected.
         updatePlaylistView();
      }
   } else {
      // While the manager is busy no new request is made. A fresh start recomputes the flags, a
      // recreation keeps the restored ones, and an ongoing expand resumes the refresh animation;
      // the result arrives through the receiver registered in onStart.
      if (savedInstanceState == null) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio68977_track_types, R.array.Radio68977_track_files);
         needRefreshAction = playlistExpandable;
      }
      if (Radio68977_PlaylistManager.isExpanding(this)) {
         startRefreshAnimation();
      }
   }
   // Volume keys adjust the music stream on this screen.
   setVolumeControlStream(AudioManager.STREAM_MUSIC);
   LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
   AdHelper.loadBanner(this, adLayout);
   Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
   if(display != null) {
      initialRotation = display.getRotation();
   }
   // Theme colors apply until onToolbarSwatchReady supplies a swatch.
   applyToolbarColor(-1);
}

@Override
protected Dialog onCreateDialog(int id) {
   // onCreateDialog runs once per managed dialog until removeDialog; the per-show work lives in
   // onPrepareDialog.
   switch (id) {
   case DIALOG_TRACK_INFO:
      LayoutInflater factory = LayoutInflater.from(this);
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);
      AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(R.string.ok_button,
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int i) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is saved as
                        // closed and onPrepareDialog stops filling it.
                        showingTrackInfo = false;
                     }
                  }).setOnCancelListener(
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               }).create();
      return dialog;
   case DIALOG_LOADING_INFO:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling the progress dialog stops the lookup and drops the pending item;
                  // removeDialog discards it, so the next showDialog builds a new one. Nothing
                  // happens when no task is running.
                  if (trackLoader != null) {
                     trackLoader.cancel(true);
                     trackLoader = null;
                     trackInfoItem = null;
                     removeDialog(DIALOG_LOADING_INFO);
                  }
               }
            });
      return progressDialog;
   }
   return super.onCreateDialog(id);
}

@Override
protected void onPrepareDialog(int id, Dialog dialog) {
   super.onPrepareDialog(id, dialog);
   switch (id) {
   case DIALOG_TRACK_INFO:
      // Skips filling when the view was not inflated or the dialog has been closed.
      if (trackInfoView == null || !showingTrackInfo) {
         return;
      }
      TextView textView = (TextView) trackInfoView
            .findViewById(R.id.title_text);
      if (textView != null) {
         // A null or empty title shows the track_has_no_title string.
         textView.setText(trackInfoTitle == null
               || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title)
               : trackInfoTitle);
      }
      // Artist, album, year, shoutcast and description each show their heading, divider and text
      // only when non-empty, and hide all three otherwise.
      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
         if (heading != null) {
            heading.setVisibility(View.VISIBLE);
         }
         if (line != null) {
            line.setVisibility(View.VISIBLE);
         }
         if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
         }
      } else {
         if (heading != null) {
            heading.setVisibility(View.GONE);
         }
         if (line != null) {
            line.setVisibility(View.GONE);
         }
         if (textView != null) {
            textView.setVisibility(View.GONE);
         }
      }
      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
         if (heading != null) {
            heading.setVisibility(View.VISIBLE);
         }
         if (line != null) {
            line.setVisibility(View.VISIBLE);
         }
         if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
         }
      } else {
         if (heading != null) {
            heading.setVisibility(View.GONE);
         }
         if (line != null) {
            line.setVisibility(View.GONE);
         }
         if (textView != null) {
            textView.setVisibility(View.GONE);
         }
      }
      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
         if (heading != null) {
            heading.setVisibility(View.VISIBLE);
         }
         if (line != null) {
            line.setVisibility(View.VISIBLE);
         }
         if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
         }
      } else {
         if (heading != null) {
            heading.setVisibility(View.GONE);
         }
         if (line != null) {
            line.setVisibility(View.GONE);
         }
         if (textView != null) {
            textView.setVisibility(View.GONE);
         }
      }
      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
         if (heading != null) {
            heading.setVisibility(View.VISIBLE);
         }
         if (line != null) {
            line.setVisibility(View.VISIBLE);
         }
         if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
         }
      } else {
         if (heading != null) {
            heading.setVisibility(View.GONE);
         }
         if (line != null) {
            line.setVisibility(View.GONE);
         }
         if (textView != null) {
            textView.setVisibility(View.GONE);
         }
      }
      heading = trackInfoView
            .findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView) trackInfoView
            .findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
         if (heading != null) {
            heading.setVisibility(View.VISIBLE);
         }
         if (line != null) {
            line.setVisibility(View.VISIBLE);
         }
         if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is restored in a posted runnable, so it runs after the text is laid out;
            // trackInfoScrollY is 0 for freshly loaded info.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
               scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                     scrollView.scrollTo(0,trackInfoScrollY);
                  }
               });
            }
         }
      } else {
         if (heading != null) {
            heading.setVisibility(View.GONE);
         }
         if (line != null) {
            line.setVisibility(View.GONE);
         }
         if (textView != null) {
            textView.setVisibility(View.GONE);
         }
      }
      break;
   case DIALOG_LOADING_INFO:
      // Showing the loading dialog starts the lookup for trackInfoItem, chosen by the kind of
      // item.
      AudioItem item = trackInfoItem;
      if (item != null) {
         // Live streams are queried unless their uri equals lastBadHtml, in which case empty
         // stream info goes straight to showTrackInfo.
         if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
               trackInfoItem = item;
               StreamInfoTask task = new StreamInfoTask(
                     new Radio68977LoadListener(this, item));
               trackLoader = task;
               task.execute(new String[]{item.uri});
            }
            else {
               showTrackInfo(item,TrackMetadata2.getEmptyStreamInfo());
            }
         }
         else {
            // Other items go through a metadata callback: assets through MetadataLoadTask on an
            // AssetFileDescriptor, remote items through RemoteInfoTask with their uri.
            trackInfoItem = item;
            Radio68977MetadataCallback callback = new Radio68977MetadataCallback(this, item);
            if (item.isAsset()) {
               MetadataLoadTask task = new MetadataLoadTask(callback);
               trackLoader = task;
               try {
                  String assetPath = item.uri;
                  // Asset paths are prefixed with the playlist folder when it is set: folder
                  // "music" and uri "a.mp3" give "music/a.mp3".
                  if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                     assetPath = playlist.folder + "/" + assetPath;
                  }
                  AssetFileDescriptor asset = getAssets().openFd(assetPath);
                  task.execute(asset);
               } catch (IOException e) {
                  e.printStackTrace();
                  // If the asset cannot be opened, the pending lookup is cleared and the error
                  // runnable is posted instead of running the task.
                  trackLoader = null;
                  trackInfoItem = null;
                  if (uiHandler != null) {
                     uiHandler.post(new Radio68977ErrorRunnable(this, item));
                  }
               }
            } else {
               RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
               trackLoader = remoteTask;
               remoteTask.execute(new String[]{item.uri});
            }
         }
      } else {
         // With no item to query, Radio68977ToastRunnable is posted and the failure is logged to analytics.
         if (uiHandler != null) {
            uiHandler.post(new Radio68977ToastRunnable(this));
         }
         Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
      }
      break;
   }
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
   super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void onRestart() {
   super.onRestart();
   // Only manager-backed playlists are refreshed on restart: an EXPANDED status expands again,
   // SAVED reloads with a one-day max age, and other statuses do nothing.
   if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Radio68977_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
         expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
         requestPlaylistLoad(24 * 60 * 60 * 1000);
      }
   }
}

@Override
protected void onResume() {
   super.onResume();
}

@Override
public Object onRetainCustomNonConfigurationInstance() {
   retainingInstance = true;
   return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onSaveInstanceState(Bundle outState) {
   super.onSaveInstanceState(outState);
   // A pending item is saved only when set, so on restore its absence reads back as null.
   if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
   }
   outState.putString("LastBad7Html", lastBadHtml);
   outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
   // The scroll offset is read from the live dialog only while it is shown; otherwise onCreate
   // restores 0.
   if(showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if(view != null) {
         trackInfoScrollY = view.getScrollY();
         outState.putInt("TrackInfoScrollY",trackInfoScrollY);
      }
   }
   outState.putString("TrackInfoTitle",trackInfoTitle);
   outState.putString("TrackInfoAlbum",trackInfoAlbum);
   outState.putString("TrackInfoArtist",trackInfoArtist);
   outState.putString("TrackInfoYear",trackInfoYear);
   outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
   outState.putString("TrackInfoDescription",trackInfoDescription);
   outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
   outState.putBoolean("NeedRefreshAction",needRefreshAction);
   outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
   outState.putString("StatusText", statusText);
}

@Override
protected void onStart() {
   super.onStart();
   playerType = PodcastPreferences.getPlayerType(this);
   // Binding is skipped while a bind is in flight or connected; the PLAYER_TYPE extra is 3, as in
   // the other service intents.
   if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent audioService = new Intent("com.mivorio.dev396765.app378077.audio.action.START",null,this,AudioService.class);
      audioService.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE",3);
      bindService(audioService, audioServiceConnection, Context.BIND_AUTO_CREATE);
   }
   if (!cacheBound) {
      Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
      // cacheBound takes bindService's return value, so a failed bind leaves it false and onStop
      // will not unbind.
      cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
   }
   // Receivers are nulled in onStop, so each start registers fresh ones exactly once.
   if (audioServiceReceiver == null) {
      IntentFilter mainFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
      mainFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
      mainFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
      mainFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
      mainFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
      mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
         localBroadcastManager.registerReceiver(audioServiceReceiver, mainFilter);
      }
   }
   if (ringtoneReceiver == null) {
      IntentFilter ringFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
      ringFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
      ringFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
         localBroadcastManager.registerReceiver(ringtoneReceiver, ringFilter);
      }
   }
   if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68977.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68977.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68977.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
         localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
   }
   // Returns at once while audioService is still null, as on a first start; onServiceConnected
   // calls it again.
   updatePlayerView();
}

@Override
protected void onStop() {
   super.onStop();
   // The playlist is saved only for manager-backed lists, and not while the manager is already
   // saving or expanding.
   if (playlistExpandable && !Radio68977_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
   }
   if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
   }
   // Unbinds also when only a bind is still in flight.
   if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
   }
   if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
   }
   if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
   }
   if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
   }
   if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
   }
   // Dropping the cached title and seek bar makes later code look them up again; a null
   // trackTitleView also lets updatePlayerView rewrite the title.
   trackTitleView = null;
   seekBar = null;
   if (timeCurrentView != null) {
      // Ends the progress chain while the screen is stopped.
      timeCurrentView.removeCallbacks(progressUpdater);
   }
   stopRefreshAnimation();
}
/**
 * Callbacks for the AudioService binding; the binder exposes the service through serviceRef.
 */
private ServiceConnection audioServiceConnection = new ServiceConnection() {
   @Override
   public void onServiceConnected(ComponentName className,
                                  IBinder serviceBinder) {
      ServiceBinder binder = (ServiceBinder) serviceBinder;
      audioService = (AudioService) binder.serviceRef.get();
      // serviceBinding stays set here; onStop clears both flags together.
      serviceBound = true;
      updatePlayerView();
      // Playback found paused keeps the time label steady.
      if (audioService != null && isPlayingThisPlaylist()) {
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkAnimator != null) {
               blinkAnimator.stop();
            }
         }
      }
      if (playlist != null && audioService != null) {
         Playlist newPlaylist = audioService.getPlaylist();
         // An empty service gets this playlist without autoplay. If the service already holds the
         // same playlist, its instance replaces ours so list and player share index and state. A
         // different playlist in the service is left alone.
         if (newPlaylist == null || newPlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
         } else if (playlist.isSamePlaylist(newPlaylist)) {
            playlist = newPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(newPlaylist);
            }
         }
         // Unlike updatePlaylistView, this plays the pending track without checking the service
         // state. With a null playlist nothing is consumed here, and updatePlaylistView picks it
         // up after PLAYLIST_LOADED.
         if (pendingAutoPlayTrack >= 0) {
            playTrack(pendingAutoPlayTrack);
            pendingAutoPlayTrack = -1;
            autoPlayPending = false;
         } else if (autoPlayPending) {
            playTrack(0);
            autoPlayPending = false;
         }
      }
   }

   @Override
   public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
   }
};
@Override
protected void onUserLeaveHint() {
}

/**
 * Maps sound types 1, 2 and 4 to their strings; any other value, for example 3, throws
 * IllegalArgumentException.
 */
private String getSoundTypeName(int itemType) {
   int textId;
   switch (itemType) {
   case RINGTONE_TYPE:
      textId = R.string.ringtone;
      break;
   case NOTIFICATION_SOUND_TYPE:
      textId = R.string.notification_sound;
      break;
   case ALARM_SOUND_TYPE:
      textId = R.string.alarm_sound;
      break;
   default:
      throw new IllegalArgumentException("Invalid type: " + itemType);
   }
   return getString(textId);
}

/**
 * Always yields "radio_event".
 */
private static String buildEventName() {
   String eventName = "Radio".toLowerCase() + "_event";
   return eventName;
}

@Override
public void onTrackClick(int trackIndex) {
   // Negative indices are ignored.
   if (trackIndex < 0) {
      return;
   }
   playTrack(trackIndex);
   buildEventName();
   getActivityTitleForAnalytics();
   Analytics.trackEvent("Radio", "Play", "Radio68977");
}

@Override
public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
   // Without a playlist or a valid index, no items are added. Each item's group selects the
   // action, and its item id carries the track index that onContextItemSelected reads back.
   if (playlist == null || !playlist.isValidIndex(trackIndex)) {
      return;
   }
   final AudioItem item = playlist.getItem(trackIndex);
   if (item != null) {
      menu.setHeaderTitle(item.title);
      // The track info entry is added only for a non-null item.
      menu.add(GET_TRACK_INFO_MENU_ITEM_GROUP,trackIndex,0,R.string.audio_context_menu_track_info);
   } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
   }
   if (ringtoneAllowed && hasPhoneService()) {
      menu.add(REQUEST_CODE_RINGTONE,trackIndex,0,R.string.audio_context_menu_ringtone);
   }
   if (notificationAllowed) {
      menu.add(REQUEST_CODE_NOTIFICATION,trackIndex,0,R.string.audio_context_menu_notification_sound);
   }
   if (alarmAllowed) {
      menu.add(REQUEST_CODE_ALARM,trackIndex,0,R.string.audio_context_menu_alarm_sound);
   }
   if (shareAllowed) {
      // Share uses group REQUEST_CODE_ALARM + 1, that is 4.
      menu.add(REQUEST_CODE_ALARM + 1,trackIndex,0,R.string.audio_context_menu_share);
   }
}

@Override
public boolean onContextItemSelected(MenuItem item) {
   // The item id is the track index; -1 goes to the superclass.
   final int index = item.getItemId();
   if (index == -1) {
      return super.onContextItemSelected(item);
   }
   switch (item.getGroupId()) {
      // Sound groups need write-settings access first; once it is granted,
      // requestStoragePermission checks storage permission and then sets the sound. The item
      // counts as handled even when the flag is off.
      case REQUEST_CODE_RINGTONE:
         if (ringtoneAllowed) {
            if (canWriteSettings()) {
               requestStoragePermission(REQUEST_CODE_RINGTONE,index);
            } else {
               requestWriteSettings(REQUEST_CODE_RINGTONE,index);
            }
         }
         return true;
      case REQUEST_CODE_NOTIFICATION:
         if (notificationAllowed) {
            if (canWriteSettings()) {
               requestStoragePermission(REQUEST_CODE_NOTIFICATION,index);
            } else {
               requestWriteSettings(REQUEST_CODE_NOTIFICATION,index);
            }
         }
         return true;
      case REQUEST_CODE_ALARM:
         if (alarmAllowed) {
            if (canWriteSettings()) {
               requestStoragePermission(REQUEST_CODE_ALARM,index);
            } else {
               requestWriteSettings(REQUEST_CODE_ALARM,index);
            }
         }
         return true;
      case REQUEST_CODE_ALARM + 1: {
         // Share text comes from getListeningToText and falls back to listening_to with the app
         // name; a missing playlist or item shows a toast and ends at the final return true.
         if (shareAllowed) {
            Intent shareIntent = null;
            String sharedText = null;
            if (playlist != null) {
               final AudioItem track = playlist.getItem(index);
               if (track != null) {
                  sharedText = getListeningToText(track);
                  if(sharedText.length() == 0) {
                     sharedText = getString(R.string.listening_to,AppInfo.getAppName(this,appNameResId));
                  }
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT,sharedText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if(shareIntent != null) {
               startActivity(shareIntent);
               return true;
            }
         }
         break;
      }
      case GET_TRACK_INFO_MENU_ITEM_GROUP: {
         if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
               audioItem.type.isLiveStream();
               // trackInfoItem must be set before showDialog, because onPrepareDialog reads it to
               // start the lookup.
               trackInfoItem = audioItem;
               showDialog(DIALOG_LOADING_INFO);
            }
         }
         return true;
      }
      // Cases 14 and 15 both play the track at the item's index and log the same event as a list
      // tap.
      case 14: // play track
      case 15:
         playTrack(index);
         buildEventName();
         getActivityTitleForAnalytics();
         Analytics.trackEvent("Radio", "Play", "Radio68977");
         return true;

      case 16: { // pause
         // Pause and stop act only when the index is the service's current track in this playlist.
         if (audioService != null && playlist != null) {
            boolean toGo = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
            if (toGo) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         return true;
      }
      case 17: { // stop
         if (audioService != null && playlist != null) {
            boolean toGo = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
            if (toGo) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         return true;
      }
      case 18: { // reset progress
         // For the current track the player is released before its saved progress is set to 0; for
         // any other track only the progress is reset, which needs the bound cache service. Rows
         // refresh when either happened.
         boolean toGo = false;
         if (audioService != null && playlist != null) {
            boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
            if (thisPlaylist) {
               toGo = true;
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               audioService.releasePlayer();
               if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(index), 0);
               }
            } else if (audioCacheService != null) {
               audioCacheService.setProgress(playlist.getUri(index), 0);
               toGo = true;
            }
            if (toGo) {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         return true;
      }
      case 19: { // delete cached audio
         if (playlist != null) {
            final AudioItem track = playlist.getItem(index);
            if (track != null) {
               // With the cache service bound it is called directly; otherwise the same request
               // goes out as an intent. Precache below follows the same pattern.
               if (audioCacheService != null) {
                  audioCacheService.deleteCached(track.uri);
               } else {
                  Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI",
                        track.uri);
                  startService(intent);
               }
               return true;
            }
         }
         break;
      }
      case 12: { // precache audio
         if (playlist != null) {
            final AudioItem track = playlist.getItem(index);
            // Only downloadable, non-live tracks are precached; the rest break to the final return
            // true.
            if (track != null && track.isDownloadable()) {
               if (!track.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.queueDownload(track.uri);
                  } else {
                     Intent intent = new Intent(
                           "com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI",
                           track.uri);
                     intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                     startService(intent);
                  }
                  return true;
               }
            }
         }
         break;
      }
      case 13: { // cancel precache
         // Cancel needs the bound cache service.
         if (playlist != null && audioCacheService != null) {
            final AudioItem track = playlist.getItem(index);
            if (track != null) {
               audioCacheService.cancelDownload(track.uri);
               return true;
            }
         }
         break;
      }
      case 11: { // cache and autoplay
         if (playlist != null) {
            final AudioItem track = playlist.getItem(index);
            if (track != null && track.isDownloadable()) {
               if (!track.type.isLiveStream()) {
                  // Cache and autoplay builds a PLAY PendingIntent with the track index, player
                  // type, playlist id, manager prefix, title and a nested PendingIntent that
                  // reloads the playlist file. Each PendingIntent gets its own request code from
                  // IdGenerator.next(), so ones built for different tracks are not merged into
                  // one.
                  int requestId = IdGenerator.next();
                  Playlist autoplayList = playlist;
                  String title = track.title;
                  PendingIntent playIntent;
                  Intent autoplay = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null,
                        this, AudioService.class);
                  {
                     autoplay.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                     autoplay.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                     if (autoplayList != null) {
                        autoplay.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID",
                              autoplayList.id);
                     }
                     autoplay.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                           Radio68977_PlaylistManager.getActionPrefix());
                     // The title extra is left out for a null or empty title.
                     if (title != null && !title.isEmpty()) {
                        autoplay.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                     }
                     Intent load = Radio68977_PlaylistManager
                           .createLoadIntent(this, "Radio68977_playlist.json");
                     autoplay.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this,
                                 IdGenerator.next(), load, 0));
                  }
                  playIntent = PendingIntent.getService(
                        this, requestId, autoplay, 0);
                  if (playIntent != null) {
                     if(audioCacheService != null) {
                        audioCacheService.download(track.uri, false, true, playIntent);
                     } else {
                        Intent download = new Intent(
                              "com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI",
                              track.uri);
                        download.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                        download.putExtra(
                              "com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT",
                              playIntent);
                        startService(download);
                     }
                  } else {
                     // A null PendingIntent aborts with a toast before any download is requested.
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                           Toast.LENGTH_LONG).show();
                     return true;
                  }
                  buildEventName();
                  getActivityTitleForAnalytics();
                  Analytics.trackEvent("Radio", "Play", "Radio68977");
                     return true;
                  }
               }
            }
            break;
         }
         default:
            // Unknown groups go to the superclass.
            return super.onContextItemSelected(item);
      }
      return true;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      // The share action is pinned to the toolbar with its icon when shareMenuVisible, and removed
      // otherwise.
      if (shareMenuVisible) {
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
      // The refresh item is kept only when needed; a pending animation starts now that the item
      // exists.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefreshAnimation();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.share: {
            String sharedText = "";
            // Share text: the service's now-playing text unless it is the no_track placeholder,
            // plus the uri for remote items; without a service track, the playlist's current item;
            // if still empty, listening_to with the app name.
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  sharedText += getString(R.string.listening_to,title);
               }
               AudioItem serviceItem = audioService.getCurrentItem();
               if (serviceItem != null && serviceItem.isRemote()) {
                  if (sharedText.length() > 0) {
                     sharedText += " ";
                  }
                  sharedText += serviceItem.uri;
               }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
               sharedText = getListeningToText(playlist.getCurrentItem());
            }
            if(sharedText.length() == 0) {
               sharedText = getString(R.string.listening_to,AppInfo.getAppName(this,appNameResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT,sharedText);
            startActivity(shareIntent);
            handled = true;
            break;
         }
         case R.id.refresh: {
            // The scroll position is saved before the playlist is rebuilt.
            savePlaybackState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio68977");
            Analytics.trackEvent("Radio", "Refresh",null);
            handled = true;
            break;
         }
         // The shuffle items pass a null message, so no toast appears, and they leave handled
         // false, so the item also reaches the superclass handler.
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_single:
            // Repeat modes apply only while a playlist is loaded.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         // Always reports that there is no current track.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
      }
      if (handled) {
         return true;
      }
      if (super.onOptionsItemSelected(item)) {
         return true;
      }
      return false;
   }

   @Override
   protected void onDestroy() {
      // A running lookup is cancelled and the pending item dropped before the activity goes away.
      if (trackLoader != null) {
         trackLoader.cancel(true);
         trackLoader = null;
      }
      trackInfoItem = null;
      // The service reference is dropped here, not in onStop.
      audioService = null;
      // The blink runs while playing, so it is stopped here.
      if (blinkAnimator != null) {
         blinkAnimator.stop();
      }
      super.onDestroy();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className,
                                     IBinder serviceBinder) {
         // Each connection points the cache service at its files and starts a new CacheSyncTask
         // with this activity attached.
         ServiceBinder binder = (ServiceBinder) serviceBinder;
         audioCacheService = (AudioCacheService) binder.serviceRef.get();
         cacheBound = true;
         {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68977_cache.dat");
         }
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Radio68977.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         cacheBound = false;
         cacheTask = null;
      }
   };

   private boolean canWriteSettings() {
      // From API 23 on, writing system settings needs a separate grant checked by
      // Settings.System.canWrite; earlier versions report true.
      if(Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   private boolean cachedFileExists(String fileName) {
      // False while unbound or for a null or empty name; otherwise checks the file at the path the
      // cache service returns.
      return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachedPath(fileName)).exists();
   }

   private void requestWriteSettings(int requestCode, final int index) {
      // Pending request and track are stored before the dialog. OK opens the system write-settings
      // screen for this package with code 50, handled in onActivityResult; negative or cancel
      // clears them.
      pendingPermissionRequest = requestCode;
      pendingPermissionTrack = index;
      showConfirmDialog(getString(R.string.write_settings_permission_request),new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               // default falls into the negative case, so any other button also clears the
               // request.
               default:
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                  startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                  break;
         }
      }
   }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
         pendingPermissionRequest = -1;
         pendingPermissionTrack = -1;
      }
   });
}

private void requestStoragePermission(final int requestCode, int index) {
   // Stored first, so that onRequestPermissionsResult can recover the track.
   pendingPermissionRequest = requestCode;
   pendingPermissionTrack = index;
   // Without the permission, a rationale dialog comes first after an earlier denial, otherwise the
   // system prompt appears directly; the outcome arrives in onRequestPermissionsResult under the
   // request code.
   if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
         showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  default:
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingPermissionRequest = -1;
                     pendingPermissionTrack = -1;
                     break;
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Radio68977.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                     break;
               }
            }
         }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingPermissionRequest = -1;
               pendingPermissionTrack = -1;
            }
         });
      } else {
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
   } else {
      // With the permission already granted, the sound is set at once and the pending state
      // cleared.
      switch (requestCode) {
         default:
            break;
         case REQUEST_CODE_RINGTONE:
         setAsSound(index, RINGTONE_TYPE);
         break;
         case REQUEST_CODE_NOTIFICATION:
         setAsSound(index, NOTIFICATION_SOUND_TYPE);
         break;
         case REQUEST_CODE_ALARM:
         setAsSound(index, ALARM_SOUND_TYPE);
         break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
   }
}

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // If request is cancelled, the result arrays are empty.
      switch (requestCode) {
         case REQUEST_CODE_RINGTONE:
         // Each code maps to its sound type when the first result is granted; a denial leaves the
         // sound unset. The pending pair is cleared afterwards for every request code.
         if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The track index comes from pendingPermissionTrack, stored before the request.
            setAsSound(pendingPermissionTrack, RINGTONE_TYPE);
         }
         break;
         case REQUEST_CODE_NOTIFICATION:
         if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingPermissionTrack, NOTIFICATION_SOUND_TYPE);
         }
         break;
         case REQUEST_CODE_ALARM:
         if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingPermissionTrack, ALARM_SOUND_TYPE);
         }
         break;
            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
   }

   @Override
   protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
      // Back from the write-settings screen: if access is now granted and a request is still
      // pending, continue with the storage step; otherwise drop the request.
      if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
         if(canWriteSettings()) {
            if(pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
               requestStoragePermission(pendingPermissionRequest,pendingPermissionTrack);
            }
         } else {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
         }
      }
      super.onActivityResult(requestCode,resultCode,data);
   }

   /**
    * Builds the share text for a track. Example: title "Song", album "Live", no artist, year
    * "1999" gives "Song (Live, 1999)". Artist only gives "Song (Band)". Items with now-playing get
    * their URL appended. With no title, only the URL is used. A non-empty result is wrapped in the
    * listening_to string; otherwise the result is empty.
    */
   private String getListeningToText(AudioItem item) {
      String trackStr = "";
      // A null item yields an empty string.
      if(item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasAlbum || hasArtist || hasYear) {
               trackStr = title + " (";
               // With an album present the order is album, artist, year, as in "Song (Live, Band,
               // 1999)".
               if(hasAlbum) {
                  trackStr += album;
                  if(hasArtist) {
                     trackStr += ", " + artist;
                  }
                  if(hasYear) {
                     trackStr += ", " + year;
                  }
               }
               else if(hasArtist) {
                  trackStr += artist;
                  if(hasYear) {
                     trackStr += ", " + year;
                  }
               }
               else if(hasYear) {
                  trackStr += year;
               }
               trackStr += ")";
            }
            else {
               trackStr = title;
            }
            // Only remote items get their uri appended.
            if (item.isRemote()) {
               if(trackStr.length() > 0) {
                  trackStr += " ";
               }
               trackStr += item.uri;
            }
         }
         else {
            String url = item.uri;
            if(url != null && url.length() > 0) {
               trackStr = item.uri;
            } else {
               trackStr = "";
            }
         }
      }
      return trackStr.length() > 0 ? getString(R.string.listening_to,trackStr) : "";
   }

   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }
      switch (view.getId()) {
         case R.id.play:
            // Play hands this playlist to the service and starts its current index, or index 0
            // without a playlist.
            if(audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
               startService(intent);
               buildEventName();
               getActivityTitleForAnalytics();
               Analytics.trackEvent("Radio", "Play", "Radio68977");
            }
            break;
         case R.id.pause:
            if(audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         case R.id.stop:
            if(audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         case R.id.prev:
            // On this playlist, prev and next go to the service; otherwise only the list's current
            // index moves and the rows refresh.
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            } else {
               if (playlist != null) {
               playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
            break;
         case R.id.next:
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else {
               if (playlist != null) {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
            break;
         case R.id.indicator_shuffle: {
            // Toggles relative to getShuffleMode, which prefers the stored PLAYLIST_MODE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
         }
         case R.id.indicator_repeat: {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // mode counts as OFF.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
            }
            break;
         }
      }
   }

   private void updatePlayPauseButtons(boolean isPlaying) {
      // Pause shows only while playing this playlist; otherwise play shows, so playing another
      // playlist's track leaves play visible.
      isPlaying = isPlaying && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadBanner(this, adLayout);
   }

   private boolean hasPhoneService() {
      // A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE counts as none.
      TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if(telManager != null) {
         return telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      } else {
         return true;
      }
   }

   private void playTrack(final int index) {
      // The index is selected in the list before anything else, so the row is marked even when
      // playback cannot start.
      if(playlist != null) {
         playlist.setCurrentIndex(index);
      }
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      // The track comes from the adapter; without it or without the service nothing is sent.
      AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
      if(track == null || audioService == null) {
         return;
      }
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the title view lets updatePlayerView write the new now-playing text.
      trackTitleView = null;
      // If unbound, the same play intent is used to bind, and onServiceConnected finishes the
      // update.
      if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else
      {
         updatePlayerView();
      }
   }

   private void setTrackTitle(String title) {
      // statusText is kept even without a view, so it can be saved and restored.
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      savePlaybackState();
      retainingInstance = false;
   }

private void setAsSound(int trackIndex, int soundType) {
   // Checks in order: external storage mounted, playlist present, valid item, not a live stream,
   // phone service for ringtones. Each failure shows a toast and nothing is sent.
   if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast toast = Toast.makeText(
            this,getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(soundType)),
            Toast.LENGTH_LONG);
      toast.show();
      return;
   }
   if(playlist != null) {
      final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
      if (item != null) {
         if (item.type.isLiveStream()) {
            Toast toast = Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getSoundTypeName(soundType)), Toast.LENGTH_LONG);
            toast.show();
            return;
         }
         if(!hasPhoneService() && soundType == RINGTONE_TYPE) {
            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            toast.show();
            return;
         }
         // SetRingtoneService receives the item, the playlist folder and the sound type.
         Intent intent = new Intent(this, SetRingtoneService.class);
         intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
         intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
         intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", soundType);
         startService(intent);
      } else {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
   } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
   }
}

private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                              DialogInterface.OnCancelListener cancelListener) {
   // One listener serves both buttons, and callers switch on which; cancelListener covers back
   // presses and outside touches.
   new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(R.string.ok_button, okListener)
         .setNegativeButton(R.string.cancel_button, okListener)
         .setOnCancelListener(cancelListener)
         .create().show();
}

private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
   // The mode goes to this playlist, to the service's playlist (which may be a different one) and
   // to PLAYLIST_MODE, which getShuffleMode reads first.
   if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
   }
   AudioService audio = null;
   if (audioService != null) {
      audio = audioService;
   }
   // From here on this local shadows the playlist field.
   Playlist playlist = null;
   if (audio != null) {
      playlist = audio.getPlaylist();
   }
   if(playlist != null) {
      playlist.shuffleMode = shuffleMode;
   }
   SharedPreferences prefs = getPlaybackPreferences();
   if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
         edit.putString("PLAYLIST_MODE", shuffleMode.name());
         edit.commit();
      }
   }
   if (message != null && message.length() > 0) {
      showToast(message);
   }
}

private void showToast(String message) {
   if (message != null && message.length() > 0) {
      // Null or empty messages are ignored.
      if (toast == null) {
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
         toast.setText(message);
         toast.show();
      }
   }
}

private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
   // The repeat mode goes to the service, to this playlist and to REPEAT_MODE.
   if(audioService != null) {
      audioService.setRepeatMode(repeatMode);
   }
   if (playlist != null) {
      playlist.repeatMode = repeatMode;
   }
   SharedPreferences prefs = getPlaybackPreferences();
   if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
         edit.putString("REPEAT_MODE", repeatMode.name());
         edit.commit();
      }
   }
   if (message != null && message.length() > 0) {
      showToast(message);
   }
}

   private boolean isNewHtml(String html) {
      // True for a non-null string that differs from lastBadHtml; null gives false, and while
      // lastBadHtml is null any non-null string counts as new.
      return (html != null && !html.equals(lastBadHtml));
   }

   void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
      // Pending task and item are cleared at once, so a later save or cancel sees no lookup in
      // progress.
      trackLoader = null;
      trackInfoItem = null;
      if(uiHandler != null) {
         // The dialog work is posted to uiHandler, so it runs on that handler's thread whichever
         // thread calls this method.
         uiHandler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_LOADING_INFO);
               // Null, or the shared empty stream info (compared by identity), shows only the item
               // title.
               if(info == null || info == TrackMetadata2.getEmptyStreamInfo()) {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               } else {
                  // Otherwise the song title follows after two line separators, and the shoutcast
                  // section lists status, current and unique listeners, peak, max and bitrate on
                  // separate lines.
                  final String lineSep = System.getProperty("line.separator");
                  trackInfoTitle = item.title;
                  if(info.getSongTitle().length() > 0) {
                     trackInfoTitle += lineSep + lineSep + info.getSongTitle();
                  }
                  trackInfoShoutcast =
                        getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                              getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                              getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                              getString(R.string.metadata_bitrate, info.bitrate);
               }
               // Artist, album and year are cleared, since stream info carries none of them.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               // The analytics label depends on whether the uri differs from lastBadHtml.
               Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
         });
      }
   }

   // Brings the cache states of the playlist's tracks in line with the files on storage and the player's state.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be set before execute; doInBackground reaches the playlist, the services and
       * cachedFileExists through it.
       */
      Radio68977 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         // Playlist and service are read once at the start, from the background thread.
         Playlist currentPlaylist = activity.playlist;
         AudioService currentService = activity.audioService;
         boolean changed = false;
         if (currentPlaylist != null && activity.audioCacheService != null) {
            String storageState = Environment.getExternalStorageState();
            // Read-only media counts as readable, since the files only need to be found.
            boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                  || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if (currentService != null) {
               boolean thisPlaylist = currentPlaylist.isSamePlaylist(currentService.getPlaylist());
               // The service's current item is used only when the service is on this playlist;
               // otherwise AudioItem.empty() stands in.
               AudioItem currentItem = thisPlaylist ? currentService.getCurrentItem() : AudioItem.empty();
               int count = currentPlaylist.size();
               changed = false;
               // Cancellation is checked before each track.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem track = currentPlaylist.getItem(i);
                  if (track != null) {
                     String url = track.uri;
                     boolean isCurrent = track.isSameAs(currentItem);
                     if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        // A cached item whose file is gone or unreadable is marked uncached. A
                        // DOWNLOADED but unflagged item is flagged when its file exists, and
                        // otherwise reset to NONE.
                        if (cacheItem.cached) {
                           if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                              activity.audioCacheService.setItemCached(url, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                              activity.audioCacheService.setItemCached(url, true);
                           } else {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState status = cacheItem.state;
                        // With downloads allowed, QUEUED items that are downloadable and not live
                        // are queued again. A PLAYING or STREAMING mark on a track that is not the
                        // service's current one becomes STOPPED.
                        if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                           if (track.isDownloadable() && !track.type.isLiveStream()) {
                              activity.audioCacheService.queueDownload(track.uri);
                           }
                        } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                              && (!thisPlaylist || !isCurrent)) {
                           activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The current track's state follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused; other states leave it as it is.
                     if (thisPlaylist && isCurrent) {
                        if (currentService.isPlaying()) {
                           if (currentService.isStreaming()) {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        } else if (currentService.isPaused()) {
                           activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service, only the file checks run; items whose flag already matches
               // their file are skipped and do not set changed.
               int count = currentPlaylist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem track = currentPlaylist.getItem(i);
                  if (track != null) {
                     String url = track.uri;
                     if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.cached) {
                           if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           activity.audioCacheService.setItemCached(url, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                              activity.audioCacheService.setItemCached(url, true);
                           } else {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {}

      @Override
      protected final void onPostExecute(Object result) {
         // Runs on the UI thread: rows refresh only when something changed and the task was not
         // cancelled.
         Boolean changed = (Boolean) result;
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

}
