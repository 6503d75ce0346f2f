/*
 * Shows a station playlist in a RecyclerView with play, pause, stop, prev and next controls.
 * Playback goes through a bound AudioService, and a bound AudioCacheService tracks cached files.
 * The playlist is either built from resource arrays in onCreate or requested from the
 * Radio68940_PlaylistManager service, whose local broadcasts reach PlaylistManagerReceiver; that
 * receiver installs the playlist and reconciles it with the one held by AudioService. The
 * connections, the receivers and CacheSyncTask share the playlist, audioService and
 * audioCacheService fields, which is why the code tests them for null before use. onStart binds
 * both services and registers the receivers, and onStop saves, cancels, unbinds and unregisters in
 * turn.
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

public class Radio68940 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
   private static boolean trackingEnabled = true;
   /**
    * One checker is shared by all instances of the activity; isParentReachable asks it about the
    * key "material".
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   /**
    * Holds the last swatch color passed to onToolbarSwatchReady other than -1, which is painted as
    * the background of the music controls.
    */
   private int toolbarColor;
   /**
    * Holds the last text passed to setStatusText. It is kept even when the title view is missing,
    * so onSaveInstanceState can store it under "StatusText" and the receivers can compare it with
    * R.string.no_track.
    */
   private String statusText;
   /**
    * Set in onServiceConnected and cleared in onDestroy. Playback calls can arrive before the bind
    * completes, so the code tests it for null first.
    */
   private AudioService audioService;
   /**
    * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
    * the null test in onStart keeps each one registered at most once.
    */
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set to true in onStart as soon as the bind is requested, not when it completes, so it also
    * covers a pending bind; onStop unbinds whenever it is true.
    */
   private boolean audioCacheServiceBound;
   /**
    * Filled by the cache connection. CacheSyncTask reads it from its background thread, and the
    * context-menu actions fall back to starting the service with an intent while it is null.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Created anew on each cache-service connection, and cancelled and cleared in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
    * onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the dialog's scroll view. It is saved only while the dialog shows and reset
    * to 0 each time new info is shown.
    */
   int trackInfoScrollY;
   /**
    * Text for the track info dialog, filled by setTrackInfo or by the metadata callback in
    * onPrepareDialog, stored in the instance state and restored in onCreate. An empty or null
    * value hides its section, except the title, which falls back to R.string.track_has_no_title.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched for dialog 3. It stays non-null while a lookup runs and
    * is saved as "GettingTrackInfo", so onCreate can tell that a lookup was under way.
    */
   AudioItem trackInfoItem;
   /**
    * The running lookup task. It is cancelled when the progress dialog is cancelled or the
    * activity is destroyed, and cleared when the results are shown.
    */
   TrackInfoTask2 trackInfoTask;
   /**
    * Holds the url passed to StreamInfoTask's onError. A live stream with this url skips the
    * lookup and shows empty stream info. Because the field is volatile, a write on any thread is
    * seen by the main thread.
    */
   volatile String lastBad7Html;
   /**
    * Computed by Playlist.isExpandable from the track type and file arrays. When true, the
    * playlist comes through Radio68940_PlaylistManager instead of being built in onCreate, is
    * saved in onStop and is reloaded in onRestart.
    */
   private boolean playlistIsExpandable;
   /**
    * Cleared in onCreate. When set, onServiceConnected and refreshPlaylistView play track 0 and
    * then clear it, so a reconnect does not start the track again.
    */
   private boolean autoPlayFirstTrack;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh action. It stays null until onCreateOptionsMenu finds it, and is set to null when
    * needRefreshAction is false and the item is removed.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it, and
    * it survives recreation through the instance state.
    */
   private boolean startProgressWhenActionReady;
   /**
    * Keeps the refresh item in the options menu; it is set only for playlists that come through
    * the manager service.
    */
   private boolean needRefreshAction;
   /**
    * True while dialog 2 is on screen. It is set when info is shown and cleared by the dialog's OK
    * button or by cancelling it.
    */
   boolean showingTrackInfo;
   /**
    * The activity's playlist. It is replaced whole when the manager broadcasts a loaded or
    * expanded playlist, and can be swapped for the service's own instance in onServiceConnected.
    */
   private Playlist playlist;
   private TrackInfoTask backgroundTask;
   /**
    * These views are looked up lazily on first use. onStop nulls trackTitleView and seekBar, so
    * the next access finds the views again.
    */
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * -1 until onCreate reads the app name resource id.
    */
   int appNameResId = -1;
   /**
    * Ringtone type 1 to 3 and the playlist index waiting for a permission answer; -1 means none.
    * They are stored before any dialog opens, so the permission and settings callbacks can finish
    * the request, and every outcome resets them to -1.
    */
   private int pendingRingtoneRequest = -1;
   private int pendingRingtoneIndex = -1;
   private PlayerType podcastMode = PlayerType.STREAM;
   /**
    * Created once by showToast and reused; each message replaces the text of the same Toast.
    */
   private Toast toast = null;
   /**
    * Tint for the play, pause and stop buttons and for the title and time text, replaced by
    * applyControlsColor from onCreate and onToolbarSwatchReady.
    */
   private int controlsColor = 0xdfffffff;
   private int controlsSecondaryColor = 0xdfffffff;
   /**
    * audioServiceBinding is true from bindService until onStop, so onStart does not bind twice
    * while a connection is pending; onStop unbinds if either flag is set.
    */
   private boolean audioServiceBound = false;
   private boolean audioServiceBinding = false;
   /**
    * With these three false, onCreateTrackMenu adds no ringtone, notification or alarm entries,
    * and onContextItemSelected skips those groups.
    */
   private boolean hasRingtoneButton = false;
   private boolean hasNotificationButton = false;
   private boolean hasAlarmButton = false;
   /**
    * hasShareButton adds the share entry to each track's context menu. hasShareAction keeps the
    * share item in the options menu as an always-shown action.
    */
   private boolean hasShareButton = true;
   private boolean hasShareAction = true;
   private boolean blinkOn = false;
   /**
    * The handler is created with the activity, so it posts to the main thread; the track info
    * results pass through it before the dialogs change.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Index taken from the "AutoPlayTrack" extra of the launching intent, or -1 for none. The track
    * is played once the playlist and the service are both ready, and the field is then reset to
    * -1.
    */
   private int autoPlayTrack = -1;
   /**
    * The same connection instance is passed to every bindService and unbindService call for
    * AudioService, as unbinding requires.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      // Runs on the main thread after the bind. It takes the service, refreshes the controls and
      // resumes the blink if this playlist is paused, then reconciles the playlists. When the
      // service holds a non-empty playlist that is the same playlist, the activity adopts the
      // service's instance, so both share one current index and one state. When the service holds
      // none, it receives the activity's playlist. Pending auto play runs last.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The service comes from the binder's serviceRef; the null tests that follow cover a null
         // result.
         Radio68940.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         Radio68940.this.audioServiceBound = true;
         Radio68940.isLiveRadio();
         Radio68940.this.updatePlaybackViews();
         // When the service already holds this playlist paused, the time text starts blinking at
         // once, as a Paused broadcast would do.
         if (Radio68940.this.audioService != null && Radio68940.this.isServicePlayingPlaylist()
                 && Radio68940.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            Radio68940.this.startTimeBlink();
         }
         if (Radio68940.this.playlist != null && Radio68940.this.audioService != null) {
            Playlist servicePlaylist = Radio68940.this.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // A non-empty service playlist that is a different playlist is left alone, so the
               // activity does not replace what the service holds.
               if (Radio68940.this.playlist.isSamePlaylist(servicePlaylist)) {
                  Radio68940.this.playlist = servicePlaylist;
                  // Every hand-off of the playlist to the service in this class sets playerType to
                  // 3, the same value sent as the PLAYER_TYPE extra with play requests.
                  Radio68940.this.audioService.playerType = 3;
                  // isCacheSyncEnabled returns false, so auto play is switched off.
                  Radio68940.this.audioService.setAutoPlay(Radio68940.isCacheSyncEnabled());
                  Radio68940.isCacheSyncEnabled();
                  AudioListAdapter adapter = (AudioListAdapter) Radio68940.this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Radio68940.this.audioService.setPlaylist(Radio68940.this.playlist);
               Radio68940.this.audioService.playerType = 3;
               Radio68940.this.audioService.setAutoPlay(Radio68940.isCacheSyncEnabled());
            }
            Radio68940.isCacheSyncEnabled();
            // autoPlayTrack wins over autoPlayFirstTrack. Both are cleared once a track plays, so
            // a later reconnect does not start playback again.
            if (Radio68940.this.autoPlayTrack >= 0) {
               Radio68940.this.playTrack(Radio68940.this.autoPlayTrack);
               Radio68940.this.autoPlayTrack = -1;
               Radio68940.this.autoPlayFirstTrack = false;
               return;
            }
            if (Radio68940.this.autoPlayFirstTrack) {
               Radio68940.this.playTrack(0);
               Radio68940.this.autoPlayFirstTrack = false;
            }
         }
      }

      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Radio68940.this.audioServiceBound = false;
      }
   };
   private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
      // Points the cache service at its files and starts a CacheSyncTask. The task's activity
      // field is set before execute because doInBackground reads it.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Radio68940.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         Radio68940.this.audioCacheServiceBound = true;
         Radio68940.this.audioCacheService.setCurrentFile("audio_cache.dat");
         Radio68940.this.audioCacheService.requestLoad("Radio68940_cache.dat");
         Radio68940.isCacheSyncEnabled();
         Radio68940.this.cacheSyncTask = new CacheSyncTask();
         Radio68940.this.cacheSyncTask.activity = Radio68940.this;
         Radio68940.this.cacheSyncTask.execute();
      }

      // Clearing the bound flag makes the next onStart bind again.
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Radio68940.this.audioCacheServiceBound = false;
         Radio68940.this.backgroundTask = null;
         Radio68940.isCacheSyncEnabled();
      }
   };
   // Blinks the elapsed time while playback is paused
   private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // INVISIBLE keeps the view's space, so the controls do not shift while the time blinks.
         if (Radio68940.this.timeCurrentView != null) {
            // blinkOn flips after each tick. Starting from false, the view goes hidden, then
            // visible on the next tick, then hidden again.
            if (Radio68940.this.blinkOn) {
               Radio68940.this.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
               Radio68940.this.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            Radio68940.this.blinkOn = !Radio68940.this.blinkOn;
         }
      }
   });
   /**
    * Refreshes the seek bar and the time text, and reposts itself after 1000 ms only while the
    * service reports playing, so the loop ends by itself on pause or stop. It posts on the seek
    * bar when that view exists, and on the time view otherwise.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (Radio68940.this.audioService != null) {
            if (Radio68940.this.seekBar != null) {
               int position = Radio68940.this.audioService.getPosition();
               // A position of -1 means the service has none, and the time then reads 0:00.
               if (position != -1) {
                  Radio68940.this.seekBar.setProgress(position);
                  Radio68940.this.setTimeText(Radio68940.formatTime(position));
               } else {
                  Radio68940.this.seekBar.setProgress(position);
                  Radio68940.this.setTimeText("0:00");
               }
               if (Radio68940.this.audioService.isPlaying()) {
                  Radio68940.this.seekBar.postDelayed(Radio68940.this.progressUpdater, 1000L);
               }
               return;
            }
            Radio68940.isLiveRadio();
            // Without a seek bar, only the time text is refreshed.
            int position = Radio68940.this.audioService.getPosition();
            if (position != -1) {
               Radio68940.this.setTimeText(Radio68940.formatTime(position));
            } else {
               Radio68940.this.setTimeText("0:00");
            }
            if (Radio68940.this.audioService.isPlaying()) {
               Radio68940.this.timeCurrentView.postDelayed(Radio68940.this.progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Builds the share text for an item and wraps it in R.string.listening_to. Only non-empty parts
    * are used. Title "Song" with artist "A", album "B" and year "1999" gives "Song (A, B, 1999)".
    * Without an artist it gives "Song (B, 1999)", and with only a year "Song (1999)". A null item
    * gives an empty string, as does an item with neither title nor url.
    */
   private String buildNowPlayingText(AudioItem item) {
      // The text starts empty, so a null item, or one with neither title nor url, falls through to
      // the empty result.
      String text = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist;
            if (artist != null && artist.length() > 0) {
               hasArtist = true;
            } else {
               hasArtist = false;
            }

            boolean hasAlbum;
            if (album != null && album.length() > 0) {
               hasAlbum = true;
            } else {
               hasAlbum = false;
            }

            boolean hasYear;
            if (year != null && year.length() > 0) {
               hasYear = true;
            } else {
               hasYear = false;
            }

            // The detail list joins only the parts that are present, in the order artist, album,
            // year, with ", " between them.
            if (hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if (hasArtist) {
                  details = details + artist;
                  if (hasAlbum) {
                     details = details + ", " + album;
                  }

                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (!hasAlbum) {
                  if (hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + album;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            // A remote item also carries its uri: "Song (A)" becomes "Song (A) " followed by the
            // uri. A local item gives the title alone.
            text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               text = item.uri;
            }
         }
      }

      // An empty result stays empty instead of being wrapped, so callers can fall back to the app
      // name.
      return text.length() > 0 ? getString(R.string.listening_to, text) : "";
   }

   /**
    * Type codes 1 to 3 are the context-menu groups for ringtone, notification and alarm. The
    * pending fields are set first, so the rationale dialog, the system request and
    * onRequestPermissionsResult all see the same request.
    */
   private void setAsRingtoneWithPermission(int type, int index) {
      this.pendingRingtoneRequest = type;
      this.pendingRingtoneIndex = index;
      // Any result other than PERMISSION_GRANTED leads to either the rationale dialog
      // or a direct permission request, and setRingtone runs later from
      // onRequestPermissionsResult.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When a rationale is due, the user sees the explanation first, and only its positive
            // button goes on to the system request.
            showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     // Every answer except the positive button clears the pending request.
                     case DialogInterface.BUTTON_NEGATIVE:
                        Radio68940.this.pendingRingtoneRequest = -1;
                        Radio68940.this.pendingRingtoneIndex = -1;
                        return;
                     case DialogInterface.BUTTON_POSITIVE:
                        // The request code is the ringtone type, which onRequestPermissionsResult
                        // maps back to a RingtoneManager type.
                        ActivityCompat.requestPermissions(Radio68940.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                Radio68940.this.pendingRingtoneRequest);
                        return;
                     default:
                        Radio68940.this.pendingRingtoneRequest = -1;
                        Radio68940.this.pendingRingtoneIndex = -1;
                        return;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Radio68940.this.pendingRingtoneRequest = -1;
                  Radio68940.this.pendingRingtoneIndex = -1;
               }
            });
            return;
         }
         // When no rationale is needed, the system prompt opens at once, with the type as its
         // request code.
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         return;
      }
      // Alarm is requested as type 3 but passed on as TYPE_ALARM. An unknown type does
      // nothing, and the pending fields are cleared either way.
      switch (type) {
         case 1:
            setRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      this.pendingRingtoneRequest = -1;
      this.pendingRingtoneIndex = -1;
   }

   /**
    * Asks Radio68940_PlaylistManager to load the saved playlist file. onCreate passes 86400000 ms
    * (24 × 60 × 60 × 1000), or 0 when track info is being shown or restored, and onRestart passes
    * 86400000. The answer comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED broadcast, and the second one leads to expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.action.LOAD", null, this,
              Radio68940_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68940_playlist.json");
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Called from the lookup callbacks. The task and item are cleared first, which marks the lookup
    * finished. The dialog swap is posted through handler so it runs on the main thread: the
    * progress dialog 3 is removed, the fields are filled, the scroll is reset and dialog 2 is
    * shown.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
      this.trackInfoTask = null;
      this.trackInfoItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Radio68940.this.removeDialog(3);
               Radio68940.this.setTrackInfo(item, metadata);
               Radio68940.this.trackInfoScrollY = 0;
               Radio68940.this.showingTrackInfo = true;
               Radio68940.this.showDialog(2);
               // The label depends on whether the item's url matches the last url that
               // StreamInfoTask reported as an error.
               Analytics.trackEvent("Radio", "Show Track Info",
                       Radio68940.this.isNotLastBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
         });
      }
   }

   /**
    * The mode is set on both the activity's playlist and the service's playlist, which can be
    * separate objects. It is then stored under PLAYLIST_MODE by enum name, the form that
    * getPlaylistMode reads back with valueOf; commit writes synchronously. Menu callers pass a
    * null message and get no toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
      }
      Playlist servicePlaylist;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
      }
      SharedPreferences preferences = getAudioPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Follows the same pattern as setShuffleMode, but the service is changed through setRepeatMode
    * and the name is stored under REPEAT_MODE.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }
      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }
      SharedPreferences preferences = getAudioPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Fills the dialog fields from stream metadata. The shared empty-stream object is compared by
    * identity and treated like null, keeping only the item title and description. Otherwise the
    * song title is appended after two line separators, so "Station" and "Song" become "Station", a
    * blank line, then "Song". Artist, album and year are always cleared, so those sections stay
    * hidden.
    */
   private void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
      String shoutcastText;
      if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
         String property = System.getProperty("line.separator");
         this.trackInfoTitle = metadata.getSongTitle().length() > 0
                 ? item.title + property + property + metadata.getSongTitle() : item.title;
         // The stream section has five lines: status, current and unique listeners, peak, maximum
         // and bitrate. A status of 0 shows the offline text, and any other value shows the online
         // text.
         shoutcastText = new StringBuilder()
                 .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                 : R.string.metadata_status_offline)).append(property)
                 .append(getString(R.string.metadata_current_listeners,
                 Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                 .append(getString(R.string.metadata_peak_listeners,
                 Integer.valueOf(metadata.peakListeners))).append(property)
                 .append(getString(R.string.metadata_max_listeners,
                 Integer.valueOf(metadata.maxListeners))).append(property)
                 .append(getString(R.string.metadata_bitrate,
                 Integer.valueOf(metadata.bitrate))).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }
      this.trackInfoShoutcast = shoutcastText;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * One listener serves both buttons and tells them apart by which. The cancel listener handles
    * back presses and touches outside the dialog, which do not reach the click listener.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
           DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The pause button shows only while playing and while the service plays this activity's
    * playlist; otherwise the play button shows.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if (playing && isServicePlayingPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }
      // The buttons are looked up lazily; when both exist, exactly one of them is visible after
      // each call.
      if (this.playButton == null) {
         this.playButton = (ImageButton) findViewById(R.id.play);
      }
      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
         }
         this.pauseButton.setVisibility(View.GONE);
      }
   }

   private static boolean isPodcast() {
      return false;
   }

   /**
    * Returns true only with a bound cache service and a non-empty name whose cached path exists on
    * disk. CacheSyncTask calls it from its background thread.
    */
   private boolean isCachedFileAvailable(String fileName) {
      return this.audioCacheService != null && fileName != null && fileName.length() > 0
              && new File(this.audioCacheService.getCachedPath(fileName)).exists();
   }

   /**
    * A null url returns false, so a live item without a url gets empty stream info instead of a
    * lookup. A null lastBad7Html matches no url, so any non-null url returns true.
    */
   private boolean isNotLastBad7Html(String url) {
      return url != null && !url.equals(this.lastBad7Html);
   }

   private static String formatTime(int position) {
      return TimeFormatter.format(position);
   }

   /**
    * Used when the app may not change system settings. The positive button opens the system screen
    * for this package with request code 50, and onActivityResult continues from the pending
    * fields; any other answer clears them.
    */
   private void requestWriteSettingsPermission(int type, int index) {
      this.pendingRingtoneRequest = type;
      this.pendingRingtoneIndex = index;
      showPermissionDialog(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  Radio68940.this.pendingRingtoneRequest = -1;
                  Radio68940.this.pendingRingtoneIndex = -1;
                  return;
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                  Radio68940.this.startActivityForResult(intent, 50);
                  return;
               }
               default:
                  Radio68940.this.pendingRingtoneRequest = -1;
                  Radio68940.this.pendingRingtoneIndex = -1;
                  return;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Radio68940.this.pendingRingtoneRequest = -1;
            Radio68940.this.pendingRingtoneIndex = -1;
         }
      });
   }

   /**
    * Hands newPlaylist to the service while keeping the track the service is on. Callers assign
    * this.playlist to newPlaylist first, so the match test compares the service playlist with the
    * new one. When they match, only the playback state is copied. Otherwise a different playlist
    * in the service is left alone. For the same playlist, the service's current index is reused if
    * its item is still the service's current item; else that item is searched in newPlaylist by
    * item, then by uri.
    */
   private void syncPlaylistWithService(Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(this.playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // Example: if service index 4 still holds the service's current item, the index is
               // 4; if that item moved to position 7 in the new list, the search finds 7.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               // An index of -1, or one outside newPlaylist, leaves the playlist's current index
               // unchanged.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // This runs whenever the service had a playlist, so the new list shows the service's
            // playing or paused state.
            newPlaylist.playbackState = this.audioService.getPlaybackState();
         }
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerType = 3;
      }
   }

   /**
    * Ignores null and empty messages.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   private static boolean isLiveRadio() {
      return true;
   }

   /**
    * Colors the controls. -1 means take the primary color of the toolbar theme; if that theme
    * attribute does not resolve, the previous controlsColor stays. Opaque white is also the int
    * -1, so it takes the theme path too. The secondary color defaults to the main one and becomes
    * the theme's accent when the theme resolves. SRC_IN tinting keeps each button's shape and
    * replaces its color.
    */
   private void applyControlsColor(int color) {
      if (color == -1) {
         int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
            this.controlsColor = color;
         }
      } else {
         this.controlsColor = color;
      }
      this.controlsSecondaryColor = this.controlsColor;
      int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         this.controlsSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId),
                 this.controlsColor);
      }
      ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
      }
      TextView titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(this.controlsColor);
      }
      TextView timeView = (TextView) findViewById(R.id.time_current);
      if (timeView != null) {
         timeView.setTextColor(this.controlsColor);
      }
      ImageView stopView = (ImageView) findViewById(R.id.stop);
      if (stopView != null) {
         stopView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The checks run in order: external storage mounted, a playlist present, a valid index, not a
    * live stream, and, for TYPE_RINGTONE, a device with telephony. Each failure shows its own long
    * toast. On success, SetRingtoneService gets the item, the playlist folder and the type.
    */
   private void setRingtone(int index, int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            } else {
               item = null;
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                          .show();
                  return;
               }
               // Only the ringtone type needs telephony; notification and alarm sounds pass on any
               // device.
               if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
              .show();
   }

   /**
    * Looks the time view up on first use and does nothing while it is missing.
    */
   private void setTimeText(String text) {
      if (this.timeCurrentView == null) {
         this.timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
      if (this.timeCurrentView != null) {
         this.timeCurrentView.setText(text);
      }
   }

   private static boolean showsNowPlayingText() {
      return true;
   }

   /**
    * The playlist's current index is set first, even when nothing plays. Playback needs an adapter
    * item at index and a connected service. The play intent goes through startService, so playback
    * can continue after the activity unbinds.
    */
   private void playTrack(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }
      AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
      if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 3;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
         startService(intent);
         // Clearing the cached title view makes the next updatePlaybackViews write the now-playing
         // text, since it writes it only while the view is null.
         this.trackTitleView = null;
         // If not bound yet, the activity binds with the same intent and lets onServiceConnected
         // refresh the views.
         if (!this.audioServiceBound) {
            this.audioServiceBinding = true;
            bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            return;
         }
         updatePlaybackViews();
      }
   }

   /**
    * The text is stored before the view is touched, so it is saved across recreation even when the
    * view is absent.
    */
   private void setStatusText(String text) {
      this.statusText = text;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }
   }

   /**
    * Fixed at false; where its result is used, it turns the service's auto play off.
    */
   private static boolean isCacheSyncEnabled() {
      return false;
   }

   /**
    * Loaded and expanded playlists always get this mode, whatever REPEAT_MODE holds.
    */
   private static Playlist.RepeatMode getDefaultRepeatMode() {
      return Playlist.RepeatMode.OFF;
   }

   /**
    * Accepts only the three RingtoneManager types. Any other value, including the alarm menu type
    * 3, throws IllegalArgumentException, so callers must convert 3 to TYPE_ALARM first.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int resId;
      if (ringtoneType != RingtoneManager.TYPE_ALARM) {
         switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
               resId = R.string.ringtone;
               break;
            case RingtoneManager.TYPE_NOTIFICATION:
               resId = R.string.notification_sound;
               break;
            default:
               throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      } else {
         resId = R.string.alarm_sound;
      }
      return getString(resId);
   }

   /**
    * Lowercases "Radio", which gives "radio_event".
    */
   private static String getAnalyticsEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Publishes a playlist built from only the path, source, modes and id. It then asks the manager
    * to expand the track arrays named by the resource ids into that playlist and save the result
    * to the playlist file. The intent uses the application context. The refresh spinner runs until
    * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.action.EXPAND", null,
              getApplicationContext(), Radio68940_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.path = "Radio68940/radio_playlist_378077_396765_68940";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.id = getClass().getName();
      Radio68940_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68940_track_files);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68940_track_titles);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Radio68940_track_descriptions);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              R.array.Radio68940_track_types);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68940_playlist.json");
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshProgress();
   }

   /**
    * Creates the adapter on first use and later only swaps its playlist. The list scrolls to the
    * position that savePlaybackState stored under listIndex. Pending auto play starts only when
    * the service is stopped, or is paused on another playlist; a pause on this playlist keeps the
    * user's paused track. The flags are kept while the service is not connected, so
    * onServiceConnected can use them.
    */
   private void refreshPlaylistView() {
      if (this.recyclerView == null) {
         return;
      }
      if (this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio68940));
      } else {
         AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }
      if (this.playlist != null && this.audioService != null) {
         if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Operator precedence makes this isStopped() || (isPaused() && !samePlaylist).
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               playTrack(this.autoPlayTrack);
            }
            // Cleared even when nothing was played, so the request is used at most once.
            this.autoPlayTrack = -1;
         } else {
            if (!this.autoPlayFirstTrack) {
               return;
            }
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               playTrack(0);
            }
         }
         this.autoPlayFirstTrack = false;
      }
   }

   /**
    * A named preferences file, separate from getPreferences(MODE_PRIVATE), which holds the list position.
    */
   private SharedPreferences getAudioPreferences() {
      return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Order of precedence: the stored PLAYLIST_MODE, then the activity's playlist, then the
    * service, then SEQUENTIAL. A stored name must match a ShuffleMode constant, because
    * Enum.valueOf throws IllegalArgumentException otherwise.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
      if (shuffleMode == null) {
         if (this.playlist != null) {
            return this.playlist.shuffleMode;
         }
         if (this.audioService != null) {
            return this.audioService.getShuffleMode();
         }
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   /**
    * Stores the first fully visible row as listIndex; -1, meaning no row is fully visible, is
    * stored as 0. refreshPlaylistView scrolls back to that row. Nothing is saved before the layout
    * manager exists.
    */
   private void savePlaybackState() {
      if (this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisible == -1) {
            firstVisible = 0;
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisible);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True only when the service and the activity hold the same playlist. It gates the view
    * updates, the service broadcast receiver, and prev and next.
    */
   private boolean isServicePlayingPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Stopping leaves the time visible even if the blink had hidden it.
    */
   private void stopTimeBlink() {
      if (this.timeBlinker != null && this.timeCurrentView != null) {
         this.timeBlinker.stop();
         this.timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Before API level 23 there is no write-settings check, so the answer is true.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * A missing telephony service is treated as having telephony.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * If the refresh item exists, its action view expands now; otherwise the request is remembered
    * for onCreateOptionsMenu.
    */
   private void showRefreshProgress() {
      boolean startLater;
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         startLater = false;
      } else {
         startLater = true;
      }
      this.startProgressWhenActionReady = startLater;
   }

   /**
    * Puts the seek bar back to 0 and the time to 0:00.
    */
   private void resetProgress() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }
      setTimeText("0:00");
   }

   /**
    * Also drops any pending spinner request, so a later menu creation does not show the spinner.
    */
   private void hideRefreshProgress() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }
      this.startProgressWhenActionReady = false;
   }

   /**
    * Does nothing unless the service plays this activity's playlist. The progress loop is removed
    * before it is posted, so repeated calls keep one loop on the time view.
    */
   private void updatePlaybackViews() {
      if (this.audioService != null && isServicePlayingPlaylist()) {
         if (this.audioService.hasTrack()) {
            if (this.trackTitleView == null) {
               setStatusText(this.audioService.getNowPlayingText());
            }
            int position = this.audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (this.audioService.isPlaying() && this.timeCurrentView != null) {
               this.timeCurrentView.removeCallbacks(this.progressUpdater);
               this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
            }
         } else {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(this.audioService.isPlaying());
      }
   }

   /**
    * The intent carries only the file name. The playlist itself goes through the manager's static
    * current playlist, which must be set before the service starts.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.action.SAVE", null, this,
              Radio68940_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68940_playlist.json");
      Radio68940_PlaylistManager.setCurrentPlaylist(this.playlist);
      startService(intent);
   }

   private void startTimeBlink() {
      if (this.timeBlinker != null) {
         this.timeBlinker.start();
      }
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    */
   @Override
   public final void onTrackClick(int position) {
      if (position < 0) {
         return;
      }
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio68940");
   }

   /**
    * The group id names the action and the item id carries the list position;
    * onContextItemSelected reads both back. Group 6 is track info, groups 1 to 3 are the ringtone
    * types and group 4 is share. An invalid position adds nothing.
    */
   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (this.hasRingtoneButton && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (this.hasNotificationButton) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (this.hasAlarmButton) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (this.hasShareButton) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio68940_activity_title);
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
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 comes from requestWriteSettingsPermission. With permission granted, the
    * pending request resumes only if both fields are set; without permission, they are cleared.
    * super is called for every code.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (this.pendingRingtoneRequest != -1 && this.pendingRingtoneIndex != -1) {
               setAsRingtoneWithPermission(this.pendingRingtoneRequest, this.pendingRingtoneIndex);
            }
         } else {
            this.pendingRingtoneRequest = -1;
            this.pendingRingtoneIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the control buttons. Play, pause and stop need a connected service and do nothing
    * without one. Play hands the playlist over and starts at its current index, or at 0 without a
    * playlist.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 3;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
                       this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
               startService(intent);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               Analytics.trackEvent("Radio", "Play", "Radio68940");
               return;
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               return;
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               return;
            }
         } else {
            // Prev and next go to the service only when it holds this playlist. Otherwise they
            // only move the playlist's current index and redraw the list, without starting
            // playback.
            if (id == R.id.prev) {
               if (isServicePlayingPlaylist()) {
                  startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                  return;
               }
               if (this.playlist != null) {
                  this.playlist.previous();
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
                  return;
               }
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }
            if (id == R.id.next) {
               if (isServicePlayingPlaylist()) {
                  startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                  return;
               }
               if (this.playlist != null) {
                  this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
                  return;
               }
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }
            // Toggles on the stored mode: SEQUENTIAL becomes SHUFFLE, and anything else becomes
            // SEQUENTIAL.
            if (id == R.id.indicator_shuffle) {
               if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                  return;
               }
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               return;
            }
            if (id == R.id.indicator_repeat) {
               // A missing playlist or a null mode counts as OFF. The cycle runs OFF, ONE_TRACK,
               // ALL_TRACKS and back to OFF, with a toast at each step.
               Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
               switch (repeatMode) {
                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     return;
                  case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     return;
                  default:
                     return;
               }
            }
         }
      }
   }

   /**
    * Item id -1 goes to super. Group 6 opens track info, groups 1 to 4 are the entries from
    * onCreateTrackMenu, groups 11 to 19 are cache and playback actions, and any other group goes
    * to super. In the inner switch, a plain break falls through to the Play analytics event, while
    * break menuGroups skips it and returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if (itemId != -1) {
         int groupId = item.getGroupId();
         if (groupId != 6) {
            Intent shareIntent = null;
            menuGroups:
            switch (groupId) {
               // Each ringtone group first checks the system-settings permission, then the storage
               // permission inside setAsRingtoneWithPermission.
               case 1:
                  if (this.hasRingtoneButton) {
                     if (canWriteSettings()) {
                        setAsRingtoneWithPermission(1, itemId);
                        return true;
                     }
                     requestWriteSettingsPermission(1, itemId);
                     return true;
                  }
                  break;
               case 2:
                  if (this.hasNotificationButton) {
                     if (canWriteSettings()) {
                        setAsRingtoneWithPermission(2, itemId);
                        return true;
                     }
                     requestWriteSettingsPermission(2, itemId);
                     return true;
                  }
                  break;
               case 3:
                  if (this.hasAlarmButton) {
                     if (canWriteSettings()) {
                        setAsRingtoneWithPermission(3, itemId);
                        return true;
                     }
                     requestWriteSettingsPermission(3, itemId);
                     return true;
                  }
                  break;
               case 4:
                  if (this.hasShareButton) {
                     if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                           String nowPlaying = buildNowPlayingText(selectedItem);
                           // An empty text, from an item with neither title nor url, falls back to
                           // the listening_to text with the app name.
                           String shareText = nowPlaying.length() == 0
                                   ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId))
                                   : nowPlaying;
                           shareIntent = new Intent(Intent.ACTION_SEND);
                           shareIntent.setType("text/plain");
                           shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                     } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }
                     if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                     }
                  }
                  break;
               default:
                  switch (groupId) {
                     // Downloads a track and then plays it. Each PendingIntent gets a fresh
                     // request code from IdGenerator, so one made for an earlier track is not
                     // reused with its old extras. The play intent carries the track index, player
                     // type 3, the playlist id, the manager's action prefix, the title if there is
                     // one, and a PendingIntent that reloads the playlist file.
                     case 11: {
                        if (this.playlist != null) {
                           AudioItem selectedItem = this.playlist.getItem(itemId);
                           if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                              int requestCode = IdGenerator.next();
                              Playlist currentPlaylist = this.playlist;
                              String title = selectedItem.title;
                              Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null,
                                      this, AudioService.class);
                              playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", itemId);
                              playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                              if (currentPlaylist != null) {
                                 playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                              }
                              playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                                      Radio68940_PlaylistManager.getActionPrefix());
                              if (title != null && !title.isEmpty()) {
                                 playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                              }
                              Intent loadIntent = Radio68940_PlaylistManager.createLoadIntent(this, "Radio68940_playlist.json");
                              playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                      PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                              // With the cache service bound, the download is requested directly;
                              // otherwise a DOWNLOAD intent starts the service with the same
                              // autoplay PendingIntent.
                              if (autoplayIntent != null) {
                                 if (this.audioCacheService != null) {
                                    this.audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                    break;
                                 }
                                 Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                         null, getApplicationContext(), AudioCacheService.class);
                                 downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selectedItem.uri);
                                 downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                 downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoplayIntent);
                                 startService(downloadIntent);
                                 break;
                              }
                              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                              return true;
                           }
                        }
                        break menuGroups;
                     }
                     // Queues a download without playing; live streams and items that are not
                     // downloadable are skipped.
                     case 12: {
                        if (this.playlist != null) {
                           AudioItem selectedItem = this.playlist.getItem(itemId);
                           if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                              if (this.audioCacheService != null) {
                                 this.audioCacheService.queueDownload(selectedItem.uri);
                                 return true;
                              }
                              Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                      null, getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selectedItem.uri);
                              downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                              startService(downloadIntent);
                              return true;
                           }
                        }
                        break menuGroups;
                     }
                     // Cancel needs a bound cache service; without one, the action does nothing.
                     case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                           AudioItem selectedItem = this.playlist.getItem(itemId);
                           if (selectedItem != null) {
                              this.audioCacheService.cancelDownload(selectedItem.uri);
                              return true;
                           }
                        }
                        break menuGroups;
                     }
                     case 14:
                     case 15:
                        playTrack(itemId);
                        break;
                     // Pause and stop act only when the item is the service's current track in
                     // this playlist.
                     case 16:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                           this.audioService.playerType = 3;
                           this.audioService.setAutoPlay(false);
                           startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                           return true;
                        }
                        break menuGroups;
                     case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                           this.audioService.playerType = 3;
                           this.audioService.setAutoPlay(false);
                           startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                           return true;
                        }
                        break menuGroups;
                     // Resets the saved cache progress to 0, first releasing the player if the
                     // item is the one playing. The list redraws only when something changed and
                     // the adapter exists.
                     case 18: {
                        if (this.audioService != null && this.playlist != null) {
                           boolean removed = false;
                           if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                              this.audioService.playerType = 3;
                              this.audioService.setAutoPlay(false);
                              this.audioService.releasePlayer();
                              if (this.audioCacheService != null) {
                                 this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                              }
                              removed = true;
                           } else if (this.audioCacheService != null) {
                              this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                              removed = true;
                           }
                           if (removed) {
                              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                              if (adapter != null) {
                                 adapter.notifyDataSetChanged();
                                 return true;
                              }
                           }
                        }
                        break menuGroups;
                     }
                     // Deletes the cached file, through the bound service or through a DELETE
                     // intent.
                     case 19: {
                        if (this.playlist != null) {
                           AudioItem selectedItem = this.playlist.getItem(itemId);
                           if (selectedItem != null) {
                              if (this.audioCacheService != null) {
                                 this.audioCacheService.deleteCached(selectedItem.uri);
                                 return true;
                              }
                              Intent deleteIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                                      null, getApplicationContext(), AudioCacheService.class);
                              deleteIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selectedItem.uri);
                              startService(deleteIntent);
                              return true;
                           }
                        }
                        break menuGroups;
                     }
                     default:
                        return super.onContextItemSelected(item);
                  }
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  Analytics.trackEvent("Radio", "Play", "Radio68940");
                  return true;
            }
         } else if (this.playlist != null) {
            AudioItem selectedItem = this.playlist.getItem(itemId);
            if (selectedItem != null) {
               selectedItem.type.isLiveStream();
               this.trackInfoItem = selectedItem;
               showDialog(3);
            }
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Sets up views and state in order: the controls stub, the button listeners, the list, then
    * state restored from the bundle. Next, the playlist is built from resources at once, or
    * requested from the manager service, or left to the manager's broadcast when it is already
    * loading. The controls get theme colors last.
    */
   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio68940_activity_title);
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         // With NO_ID, the inflated root keeps the id from its own layout.
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }
      if (this.playButton == null) {
         this.playButton = (ImageButton) findViewById(R.id.play);
      }
      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }
      if (this.stopButton == null) {
         this.stopButton = (ImageButton) findViewById(R.id.stop);
      }
      if (this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }
      // The layout must contain R.id.recycler, since it is used here without a null check.
      this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.appNameResId == -1) {
         this.appNameResId = AppInfo.getAppNameResId(this);
      }
      boolean restoringTrackInfo;
      // A restored dialog or an unfinished lookup sets restoringTrackInfo, which loads the
      // playlist with a maximum age of 0 instead of a day.
      if (bundle != null) {
         restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBad7Html = bundle.getString("LastBad7Html");
         this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
         if (this.trackInfoItem != null) {
            restoringTrackInfo = true;
         }
         this.trackInfoTitle = bundle.getString("TrackInfoTitle");
         this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         this.trackInfoArtist = bundle.getString("TrackInfoArtist");
         this.trackInfoYear = bundle.getString("TrackInfoYear");
         this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = bundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         // A restored status text is shown at once, before the service reconnects.
         this.statusText = bundle.getString("StatusText");
         if (this.statusText != null) {
            setStatusText(this.statusText);
         }
         this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
         this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }
      Intent intent = getIntent();
      if (intent != null) {
         // Set to -1 when the extra is absent.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      this.autoPlayFirstTrack = false;
      // A load that is already under way is not started again; its broadcast will deliver the
      // playlist.
      if (!Radio68940_PlaylistManager.isLoading(this)) {
         this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio68940_track_types,
                 R.array.Radio68940_track_files);
         if (this.playlistIsExpandable) {
            this.needRefreshAction = true;
            loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = "Radio68940/radio_playlist_378077_396765_68940";
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio68940_track_files,
                    R.array.Radio68940_track_titles, R.array.Radio68940_track_descriptions,
                    R.array.Radio68940_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getPlaylistMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.id = getClass().getName();
            // The playlist is built synchronously from the resource arrays, so refreshPlaylistView
            // can fill the list at once.
            this.playlist = resourceBuilder.build();
            refreshPlaylistView();
         }
      } else {
         if (bundle == null) {
            // Without a bundle the flags were not restored, so they are computed here.
            this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio68940_track_types,
                    R.array.Radio68940_track_files);
         }
         if (Radio68940_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }
      }
      // Volume keys then adjust the music stream while the activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null) {
         this.displayRotation = defaultDisplay.getRotation();
      }
      // -1 selects the toolbar theme's primary color.
      applyControlsColor(-1);
   }

   /**
    * Dialog 2 shows the track info in trackInfoView, and dialog 3 is the indeterminate progress
    * dialog shown while a lookup runs. Both are managed dialogs, so onPrepareDialog runs before
    * each show.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  Radio68940.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Radio68940.this.showingTrackInfo = false;
               }
            }).create();
         case 3: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                  // next request builds a fresh one.
                  if (Radio68940.this.trackInfoTask != null) {
                     Radio68940.this.trackInfoTask.cancel(true);
                     Radio68940.this.trackInfoTask = null;
                     Radio68940.this.trackInfoItem = null;
                     Radio68940.this.removeDialog(3);
                  }
               }
            });
            return dialog;
         }
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
    * starts now that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.radio_list_options_menu, menu);
      if (this.hasShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenActionReady) {
            showRefreshProgress();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any running lookup and drops the service reference before calling super.
    */
   @Override
   protected void onDestroy() {
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }
      this.trackInfoItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Items not handled here, the shuffle items among them, go to super; the shuffle items are
    * applied first.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio68940");
            Analytics.trackEvent("Radio", "Refresh", null);
            handled = true;
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         // When the service has a track, the share text is its now-playing text, unless that is
         // empty or the no_track placeholder, plus a space and the uri for a remote item.
         // Otherwise it comes from the playlist's current item, and failing that from the app
         // name. For example, a now-playing "Song" on a remote item gives the listening_to text
         // for "Song", a space, then the uri.
         case R.id.share: {
            String shareText = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
               String nowPlaying = this.audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, nowPlaying);
               }
               AudioItem currentItem = this.audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (shareText.length() > 0) {
                     shareText = shareText + " ";
                  }
                  shareText = shareText + currentItem.uri;
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               shareText = buildNowPlayingText(this.playlist.getCurrentItem());
            }
            String text = shareText.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : shareText;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.stop:
            if (this.audioService != null) {
               startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
         default:
            handled = false;
            break;
      }
      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         return false;
      }
      return true;
   }

   /**
    * Saves the list position each time the activity leaves the front.
    */
   @Override
   protected void onPause() {
      super.onPause();
      savePlaybackState();
      this.retainingInstance = false;
   }

   /**
    * For dialog 2, each section shows with its heading and line only when its text is non-empty.
    * For dialog 3, the lookup starts: live streams use StreamInfoTask unless their url failed
    * last, assets are read through the asset manager, and other items go through RemoteInfoTask.
    * Each path ends in dialog 2.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                       : getString(R.string.track_has_no_title));
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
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
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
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
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(this.trackInfoYear);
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
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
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
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted, so it runs after this method returns and the dialog
                  // holds its new text.
                  final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Radio68940.this.trackInfoScrollY);
                        }
                     });
                  }
                  // Only this branch applies the saved scroll offset; without a description, no
                  // scroll is applied.
                  return;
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
            return;
         }
      } else if (id == 3) {
         final AudioItem item = this.trackInfoItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               if (isNotLastBad7Html(item.uri)) {
                  this.trackInfoItem = item;
                  // onLoaded shows the info. onError only records the url, so the next request for
                  // that url skips the lookup.
                  StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
                      @Override
                      public void onLoaded(TrackMetadata2 metadata) {
                        Radio68940.this.showTrackInfo(item, metadata);
                      }

                      @Override
                      public void onError(String url, int code) {
                          lastBad7Html = url;
                      }
                  };
                  StreamInfoTask task = new StreamInfoTask(listener);
                  this.trackInfoTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }
               // The url failed before, so the item is shown without stream details.
               showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
               return;
            }
            this.trackInfoItem = item;
            // For files, the callback fills artist, album and year from the metadata, and leaves
            // them empty when the metadata is null.
            MetadataCallback listener = new MetadataCallback() {
                @Override
                public void onMetadata(TrackMetadata metadata) {
                    trackInfoTask = null;
                    trackInfoItem = null;
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    trackInfoArtist = metadata != null ? metadata.artist : "";
                    trackInfoAlbum = metadata != null ? metadata.album : "";
                    trackInfoYear = metadata != null ? metadata.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                }
            };
            if (item.isAsset()) {
               MetadataLoadTask assetTask = new MetadataLoadTask(listener);
               this.trackInfoTask = assetTask;
               try {
                  String url = item.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  // For example, folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
                  // empty folder uses the uri alone.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                  assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.trackInfoItem = null;
                  if (this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Radio68940.this.removeDialog(3);
                           Radio68940.this.setTrackInfo(item, null);
                           Radio68940.this.trackInfoScrollY = 0;
                           Radio68940.this.showingTrackInfo = true;
                           Radio68940.this.showDialog(2);
                        }
                     });
                  }
                  return;
               }
            }
            RemoteInfoTask tagTask = new RemoteInfoTask(listener);
            this.trackInfoTask = tagTask;
            tagTask.execute(new String[]{item.uri});
            return;
         }
         // With no item, the progress dialog is removed and the error is recorded.
         if (this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Radio68940.this.removeDialog(3);
               }
            });
         }
         Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request codes are the ringtone types 1 to 3 from setAsRingtoneWithPermission. The pending
    * fields are cleared for every request code, including codes passed to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            // An empty grantResults array counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(this.pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(this.pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(this.pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      this.pendingRingtoneRequest = -1;
      this.pendingRingtoneIndex = -1;
   }

   /**
    * Runs only for manager-backed playlists. An EXPANDED status runs the expansion again, a SAVED
    * status reloads with a one-day maximum age, and other statuses do nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistIsExpandable) {
         AdHelper.reset();
         PlaylistStatus status = Radio68940_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * trackInfoItem is saved only while a lookup is pending. The scroll offset is read from the
    * live view only while dialog 2 shows; otherwise the key is left out and onCreate restores 0.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      if (this.trackInfoItem != null) {
         bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
      }
      bundle.putString("LastBad7Html", this.lastBad7Html);
      bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }
      bundle.putString("TrackInfoTitle", this.trackInfoTitle);
      bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      bundle.putString("TrackInfoArtist", this.trackInfoArtist);
      bundle.putString("TrackInfoYear", this.trackInfoYear);
      bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", this.trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
      bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
      bundle.putString("StatusText", this.statusText);
   }

   /**
    * The binding flags are set before bindService, so an onStart before the connection arrives
    * does not bind twice. BIND_AUTO_CREATE creates the services if needed. The receivers listen on
    * the local broadcast manager, so only broadcasts sent inside this process arrive.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.podcastMode = PodcastPreferences.getPlayerType(this);
      if (!this.audioServiceBound && !this.audioServiceBinding) {
         this.audioServiceBinding = true;
         Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
         bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
      }
      if (!this.audioCacheServiceBound) {
         this.audioCacheServiceBound = true;
         Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
         bindService(cacheIntent, this.audioCacheServiceConnection, BIND_AUTO_CREATE);
      }
      if (this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }
      if (this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }
      if (this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }
      // Refreshes the controls from the service reference kept from an earlier connection, if
      // there is one.
      updatePlaybackViews();
   }

   /**
    * Undoes onStart. It saves a manager-backed playlist unless a save is already running, cancels
    * the sync task, unbinds both services, unregisters the receivers, and stops the progress loop
    * and the blink.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (this.playlistIsExpandable && !Radio68940_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }
      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }
      // A bind that is still pending is unbound too, since bindService was already called.
      if (this.audioServiceBound || this.audioServiceBinding) {
         unbindService(this.audioServiceConnection);
         this.audioServiceBound = false;
         this.audioServiceBinding = false;
      }
      if (this.audioCacheServiceBound) {
         unbindService(this.audioCacheServiceConnection);
         this.audioCacheServiceBound = false;
      }
      if (this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }
      if (this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }
      if (this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }
      // The progress updater and the blink stop here; onStart and onServiceConnected start
      // them again.
      if (this.seekBar != null) {
         this.seekBar.removeCallbacks(this.progressUpdater);
      }
      if (this.timeCurrentView != null) {
         this.timeCurrentView.removeCallbacks(this.progressUpdater);
      }
      stopTimeBlink();
      // The views are nulled so the next use looks them up again.
      this.trackTitleView = null;
      this.seekBar = null;
      hideRefreshProgress();
   }

   /**
    * A color of -1 leaves the background as it is. textColor goes to applyControlsColor, where -1
    * selects the theme color.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int textColor) {
      if (color != -1) {
         this.toolbarColor = color;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }
      applyControlsColor(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Installs playlists delivered by the manager service. For PLAYLIST_LOADED and
    * PLAYLIST_EXPANDED, the service check runs before this.playlist is replaced, so it compares
    * the service with the old playlist: a service holding no playlist, or the old one, gets the
    * new one too. PLAYLIST_NOT_LOADED triggers an expansion, and PLAYLIST_SAVED changes nothing.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean loaded = "com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.broadcast.PLAYLIST_LOADED"
                 .equals(action);
         boolean servicePlaylistMatches = false;
         if (loaded) {
            if (Radio68940.this.audioService != null
                    && (Radio68940.this.audioService.getPlaylist() == null
                    || Radio68940.this.audioService.getPlaylist().isSamePlaylist(Radio68940.this.playlist))) {
               servicePlaylistMatches = true;
            }
            // Every load resets repeat to OFF and takes shuffle from the stored preference.
            Playlist.RepeatMode repeatMode = Radio68940.getDefaultRepeatMode();
            Playlist.ShuffleMode shuffleMode = Radio68940.this.getPlaylistMode();
            Playlist loadedPlaylist = Radio68940_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               Radio68940.this.playlist = loadedPlaylist;
               Radio68940.this.playlist.repeatMode = repeatMode;
               Radio68940.this.playlist.shuffleMode = shuffleMode;
               Radio68940.this.syncPlaylistWithService(Radio68940.this.playlist);
               Radio68940.this.refreshPlaylistView();
               // The loaded playlist is written straight back to its file.
               Radio68940.this.savePlaylist();
               if (servicePlaylistMatches) {
                  // This push covers the case where syncPlaylistWithService returned early because
                  // the service held a playlist that is not the same as the new one.
                  Radio68940.this.audioService.setPlaylist(Radio68940.this.playlist);
                  Radio68940.this.audioService.playerType = 3;
               }
               Radio68940.isPodcast();
               Radio68940.isLiveRadio();
               Radio68940.this.updatePlaybackViews();
               if (Radio68940.this.audioService != null && Radio68940.this.isServicePlayingPlaylist()
                       && Radio68940.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  Radio68940.this.startTimeBlink();
               }
               Radio68940.isCacheSyncEnabled();
            }
            return;
         }
         if ("com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Radio68940.this.expandPlaylist();
            return;
         }
         if ("com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (Radio68940.this.audioService != null
                    && (Radio68940.this.audioService.getPlaylist() == null
                    || Radio68940.this.audioService.getPlaylist().isSamePlaylist(Radio68940.this.playlist))) {
               servicePlaylistMatches = true;
            }
            Playlist.RepeatMode repeatMode = Radio68940.getDefaultRepeatMode();
            Playlist.ShuffleMode shuffleMode = Radio68940.this.getPlaylistMode();
            Playlist expandedPlaylist = Radio68940_PlaylistManager.getCurrentPlaylist();
            // A null expanded playlist keeps the current one, but the spinner is hidden anyway.
            if (expandedPlaylist != null) {
               Radio68940.this.playlist = expandedPlaylist;
               Radio68940.this.playlist.repeatMode = repeatMode;
               Radio68940.this.playlist.shuffleMode = shuffleMode;
               Radio68940.this.syncPlaylistWithService(Radio68940.this.playlist);
               Radio68940.this.refreshPlaylistView();
               if (servicePlaylistMatches) {
                  Radio68940.this.audioService.setPlaylist(Radio68940.this.playlist);
                  Radio68940.this.audioService.playerType = 3;
               }
               Radio68940.isCacheSyncEnabled();
            }
            Radio68940.this.hideRefreshProgress();
            return;
         }
         // ERROR carries a STATUS name that is read with PlaylistStatus.valueOf. Only
         // ERROR_EXPANDING changes anything, by hiding the spinner.
         if (!"com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                 && "com.mivorio.dev396765.app378077.Radio68940.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
            if (status != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     Radio68940.this.hideRefreshProgress();
                     return;
                  default:
                     return;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         Radio68940.isCacheSyncEnabled();
      }
   }

   /**
    * Updates the controls from AudioService broadcasts, and ignores all of them while the service
    * holds another playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!Radio68940.this.isServicePlayingPlaylist()) {
            return;
         }
         if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
            intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
            // The STATE extra must name a PlaybackState constant, or valueOf throws.
            switch (AudioService.PlaybackState.valueOf(state)) {
               // While a new track loads, the pause button shows and the time resets.
               case Preparing:
                  if (Radio68940.this.audioService != null) {
                     Radio68940.this.setStatusText(Radio68940.this.audioService.getNowPlayingText());
                  }
                  Radio68940.this.updatePlayPauseButtons(true);
                  Radio68940.this.stopTimeBlink();
                  if (Radio68940.this.seekBar != null) {
                     Radio68940.this.seekBar.setProgress(0);
                  }
                  Radio68940.this.setTimeText("0:00");
                  break;
               case Stopped:
                  Radio68940.this.resetProgress();
                  Radio68940.this.updatePlayPauseButtons(false);
                  Radio68940.this.stopTimeBlink();
                  // The status is cleared on stop, unless it already shows the no_track text.
                  if (Radio68940.this.statusText != null
                          && !Radio68940.this.statusText.equals(Radio68940.this.getString(R.string.no_track))) {
                     Radio68940.this.setStatusText("");
                  }
                  break;
               // updatePlaybackViews restarts the progress loop.
               case Playing:
                  Radio68940.isPodcast();
                  Radio68940.isLiveRadio();
                  Radio68940.this.updatePlaybackViews();
                  Radio68940.this.updatePlayPauseButtons(true);
                  Radio68940.this.stopTimeBlink();
                  break;
               case Paused:
                  Radio68940.this.updatePlayPauseButtons(false);
                  Radio68940.this.startTimeBlink();
                  break;
               default:
                  break;
            }
            // The list redraws after every state change.
            RecyclerView.Adapter adapter = Radio68940.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
            if (Radio68940.this.seekBar != null) {
               // A missing SEEK_POSITION reads as 0.
               int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
               Radio68940.this.seekBar.setProgress(position);
               Radio68940.this.setTimeText(Radio68940.formatTime(position));
               return;
            }
            Radio68940.isLiveRadio();
            int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
            Radio68940.this.setTimeText(Radio68940.formatTime(position));
            return;
         }
         if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            Radio68940.showsNowPlayingText();
            String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
            // An empty text becomes the no_track string. A non-empty text is blanked while the
            // service is stopped and the status shows something other than no_track. For example,
            // a stopped service announcing "Song" over the status "Song" leaves the status empty.
            if (nowPlaying != null && nowPlaying.length() != 0) {
               if (Radio68940.this.audioService != null
                       && Radio68940.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                       && Radio68940.this.statusText != null
                       && !Radio68940.this.statusText.equals(Radio68940.this.getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               nowPlaying = Radio68940.this.getString(R.string.no_track);
            }
            Radio68940.this.setStatusText(nowPlaying);
            return;
         }
         // TRACK_CHANGED changes nothing; ERROR shows its message, when present, as the status.
         if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)
                 && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               Radio68940.this.setStatusText(errorMessage);
            }
         }
      }
   }

   // Reconciles the cache state of each playlist item with the files on storage and the player state
   final class CacheSyncTask extends AsyncTask {
      /**
       * Set by the cache connection before execute; the background work reads the playlist, both
       * services and the cache state through it.
       */
      Radio68940 activity;

      /**
       * Runs on a background thread. For each playlist item with a cache entry, it makes the
       * cached flag agree with the file on storage. A cached item whose file is gone, or whose
       * storage is not mounted, is marked not cached. A DOWNLOADED item becomes cached if its file
       * exists, and NONE otherwise. With a service, the task also re-queues queued downloads and
       * sets the state of the service's current item. The result says whether anything changed.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = this.activity.playlist;
         AudioService currentService = this.activity.audioService;
         boolean changed = false;
         if (currentPlaylist != null && this.activity.audioCacheService != null) {
            boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if (currentService != null) {
               boolean servicePlaying = currentPlaylist.isSamePlaylist(currentService.getPlaylist());
               // When the service holds another playlist, no item counts as current.
               AudioItem currentItem = servicePlaying ? currentService.getCurrentItem() : AudioItem.empty();
               int count = currentPlaylist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = currentPlaylist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     boolean isCurrent = item.isSameAs(currentItem);
                     if (this.activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.cached) {
                           if (!(storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                              this.activity.audioCacheService.setItemCached(url, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              this.activity.audioCacheService.setItemCached(url, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items are queued again only while downloads are allowed, and only if
                        // downloadable and not a live stream. A PLAYING or STREAMING mark on any
                        // item the service is not playing becomes STOPPED.
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              this.activity.audioCacheService.queueDownload(item.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!servicePlaying || !isCurrent)) {
                           this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The current item takes its state from the service: STREAMING or PLAYING
                     // while playing, and PAUSED when paused. A stopped service leaves the state
                     // as it is. This also runs for items without a cache entry.
                     if (servicePlaying && isCurrent) {
                        AudioCacheService service;
                        CacheItem.CacheState newState;
                        if (currentService.isPlaying()) {
                           if (currentService.isStreaming()) {
                              service = this.activity.audioCacheService;
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              service = this.activity.audioCacheService;
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!currentService.isPaused()) {
                              continue;
                           }
                           service = this.activity.audioCacheService;
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        service.setItemStatus(url, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service, only the file checks run.
               int count = currentPlaylist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = currentPlaylist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     if (this.activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.cached) {
                           if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              continue;
                           }
                           this.activity.audioCacheService.setItemCached(url, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              this.activity.audioCacheService.setItemCached(url, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if (currentPlaylist != null) {
            AudioCacheService service = this.activity.audioCacheService;
         }
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Runs on the main thread. The list redraws only when the sync changed something and was not
       * cancelled.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         if (!isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
