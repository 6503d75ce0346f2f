/*
 * Shows a radio playlist screen that drives a bound playback service and a bound cache service,
 * and keeps its controls in step with them through local broadcasts. onCreate builds the list and
 * either builds a fixed playlist from resource arrays or asks the playlist manager service to load
 * one. onStart binds both services and registers three receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so these calls must stay paired. The playlist field is handed to
 * the playback service and is often the same object the service plays. Context-menu actions cover
 * track info, sound setting, sharing and caching, and some of them run through permission round
 * trips.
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
import android.support.v4.content.ContextCompat;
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

public class Radio68986 extends MivorioActivity
   implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
   /**
    * Static, so every instance of this screen shares one checker; isParentReachable passes it this
    * context and the fixed string "material".
    */
   private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

   /**
    * -1 means not resolved yet; onCreate asks AppInfo for the id once, and the share actions use
    * it for the app-name fallback text.
    */
   int appNameResId = -1;

   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;

   /**
    * Last text given to setTrackTitle. It is kept even when no title view exists, saved in the
    * instance state, and compared with the no_track string to decide whether a stop should blank
    * the title.
    */
   private String statusText;

   protected RecyclerView trackList;
   protected LinearLayoutManager listLayoutManager;
   private View trackInfoView;
   /**
    * The list this screen shows. PlaylistManagerReceiver replaces it, and onServiceConnected may
    * replace it with the service's own instance, so shuffle or index changes made here then reach
    * the object the service is playing.
    */
   private Playlist playlist;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private CacheSyncTask cacheTask;

   /**
    * Together with pendingTrackIndex, this carries a sound request (group 1 ringtone, 2
    * notification, 3 alarm) and its track position across the write-settings screen and the
    * storage permission prompt. Both go back to -1 once the flow finishes or is declined.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   private TrackInfoTask infoTask;
   private int themeColor = 0xDfffffff;
   private int themeTextColor = 0xDfffffff;
   /**
    * bindStarted is set when bindService is called and serviceBound when the connection arrives.
    * onStop unbinds if either is true, so a bind that has not connected yet is released too.
    */
   private boolean serviceBound = false;
   private boolean bindStarted = false;
   /**
    * Takes the return value of bindService in onStart, so a failed bind leaves it false and the
    * next onStart tries again.
    */
   private boolean cacheBound;
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private int toolbarColor;
   private boolean shareInMenu = true;
   /**
    * Flipped on every blinker tick, so the time text alternates between visible and invisible
    * while playback is paused.
    */
   private boolean blinkVisible = false;
   private TextView currentTimeView;
   private SeekBar seekBar;
   private final Handler handler = new Handler();
   private TextView trackTitleView;
   private int rotation = -1;
   /**
    * True while the track info dialog (id 2) is meant to be up. OK or cancel clears it. It is
    * saved in the bundle so the dialog text can be refilled after the activity is recreated.
    */
   boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   /**
    * Track position from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
    * Whichever of onServiceConnected or refreshList first has both a playlist and a service
    * consumes it once and resets it.
    */
   private int autoPlayTrack = -1;
   /**
    * Item whose info is being fetched for the progress dialog (id 3). It is parcelled in
    * onSaveInstanceState, and its presence on restore makes onCreate load the saved playlist with
    * a max age of 0 instead of one day.
    */
   AudioItem pendingItem;
   TrackInfoTask2 pendingTask;
   /**
    * URL of the last stream whose status page failed with an HTTP or bad-HTML error. isNewHtml
    * returns false for it, so asking again for the same stream skips the network and shows empty
    * info. It is written from a task callback, hence volatile.
    */
   volatile String lastBadHtml;
   /**
    * When true, track 0 is played once the service and the playlist are both available;
    * autoPlayTrack takes precedence, and both are cleared after use.
    */
   private boolean playFirstPending;
   /**
    * Set when the framework requests a non-configuration instance and cleared again in onPause.
    */
   private boolean configRetained;

   /**
    * True when the track resource arrays describe a playlist the manager service must build. It
    * switches onCreate between loading and a fixed asset list, keeps the refresh menu item, and
    * makes onStop save and onRestart reload.
    */
   private boolean playlistExpandable;
   private MenuItem refreshItem;
   /**
    * refreshProgress records a spinner request made before the refresh menu item existed, and
    * onCreateOptionsMenu applies it. refreshNeeded decides whether that item is kept at all.
    */
   private boolean refreshProgress;
   private boolean refreshNeeded;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * Toggles the time view each tick. startBlinking runs it when playback pauses, and stopBlinking
    * ends it and forces the view visible again.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * On connect, takes the service from the binder, refreshes the controls and reconciles
    * playlists. An empty service list receives ours. An identical list replaces ours, so both
    * sides share one object. A different non-empty list is left playing. Pending auto-play is
    * handled last, once the service is known.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The reference held by the binder can yield null, which is why every later step checks
         // audioService.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         updateFromService();
         if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }
         if (playlist != null && audioService != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist == null || currentPlaylist.size() == 0) {
               // Empty playlist; service needs one.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            } else {
               // We have a non-empty playlist in the service, and one locally.
               if (playlist.isSamePlaylist(currentPlaylist)) {
                  // From here on this screen and the service mutate the same Playlist object, and
                  // the adapter is pointed at it so rows reflect the service's current index and
                  // state.
                  playlist = currentPlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  final AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(currentPlaylist);
                  }
               }
            }
            // autoPlayTrack wins over playFirstPending; both are cleared so only one play request
            // is sent per connection.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               playFirstPending = false;
            } else if (playFirstPending) {
               playTrack(0);
               playFirstPending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }
   };
   /**
    * Once the cache service connects, it is told its working file and asked to load this screen's
    * cache file. Then a CacheSyncTask holding this activity reconciles cache entries with the
    * files on disk. onStop cancels that task.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;

         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.requestLoad("Radio68986_cache.dat");
         cacheTask = new CacheSyncTask();
         cacheTask.activity = Radio68986.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         infoTask = null;
      }
   };

   /**
    * Reads the service position and shows it. It reposts itself every 1000 ms only while the
    * service reports playing, so a pause or stop ends the loop without explicit removal. A
    * position of -1 shows "0:00".
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  final String positionText = TimeFormatter.format(pos);
                  setTimeText(positionText);
               } else {
                  seekBar.setProgress(pos);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               int pos = audioService.getPosition();
               if (pos != -1) {
                  final String positionText = TimeFormatter.format(pos);
                  setTimeText(positionText);
               } else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Builds the share/status line. Example: title "Song", artist "A", year "1999", album "B" gives
    * "Song (A, 1999, B)". With only the album it gives "Song (B)". With no title it uses the URI
    * alone. An empty result returns "" rather than a formatted string, so callers can substitute
    * the app name.
    */
   private String buildNowPlayingText(AudioItem item) {
      String text = "";
      if (item != null) {
         if (item.title != null && item.title.length() > 0) {
            // Use the title, followed by any artist and album information.
            text = item.title;
            // The second flag tests item.year despite its name; the parenthesised part lists
            // artist, year and album in that order, skipping empty ones.
            final boolean hasArtist = item.artist != null && item.artist.length() > 0;
            final boolean hasAlbumArtist = item.year != null && item.year.length() > 0;
            final boolean hasAlbum = item.album != null && item.album.length() > 0;
            if (hasArtist || hasAlbumArtist || hasAlbum) {
               text += " (";
               if (hasArtist) {
                  text += item.artist;
                  if (hasAlbumArtist) {
                     text += ", " + item.year;
                  }
                  if (hasAlbum) {
                     text += ", " + item.album;
                  }
               } else if (hasAlbumArtist) {
                  text += item.year;
                  if (hasAlbum) {
                     text += ", " + item.album;
                  }
               } else if (hasAlbum) {
                  text += item.album;
               }
               text += ")";
            }

            // For streams, append the URI as well.
            if (item.isRemote()) {
               // Remote items get their URI appended after a space, e.g. "Song (A) " followed by
               // the URI, so a shared text identifies the stream.
               String liveInfo;
               if (text.length() > 0) {
                  liveInfo = " " + item.uri;
               } else {
                  liveInfo = item.uri;
               }
               text += liveInfo;
            }
         } else {
            // No title; use the track URI.
            if (item.uri != null && item.uri.length() > 0) {
               text = item.uri;
            }
         }
      }
      // A non-empty text is wrapped in the listening_to format string; an empty one stays empty.
      return text.length() > 0 ? getString(R.string.listening_to, text) : "";
   }

   /**
    * Negative positions (such as a row no longer bound to the adapter) are ignored before playing.
    */
   @Override
   public void onTrackClick(final int position) {
      if (position < 0) {
         return;
      }
      playTrack(position);

      // Analytics.
      eventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio68986");
   }

   /**
    * Each menu item's group id encodes the action and its item id encodes the track position;
    * onContextItemSelected decodes both. Track info needs a non-null item, and the ringtone entry
    * also needs a device that can make calls.
    */
   @Override
   public void onCreateTrackMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         final AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneAllowed && isVoiceCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio68986_activity_title);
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
      Context context = this;
      String flavor = "material";
      return parentReachability.isReachable(context, flavor);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 comes from showWriteSettingsDialog. If the permission is now granted and a
    * sound request is still pending, setAsSound resumes it. A refusal drops the pending request.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50: returning from the write settings screen.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
               setAsSound(pendingRequestCode, pendingTrackIndex);
            }
         } else {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play gives the service this whole playlist and starts it at the playlist's current index, or
    * 0 without a playlist, with player type 3 in both the service field and the intent.
    */
   @Override
   public void onClick(final View view) {
      if (view != null) {
         switch (view.getId()) {
            case R.id.play:
               if (audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
                  final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  final int idx = playlist != null ? playlist.getCurrentIndex() : 0;
                  i.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", idx);
                  i.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                  startService(i);

                  // Analytics.
                  eventName();
                  getActivityTitleForAnalytics();
                  Analytics.trackEvent("Radio", "Play", "Radio68986");
               }
               break;

            case R.id.pause:
               if (audioService != null) {
                  final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(i);
               }
               break;

            case R.id.stop:
               // Send a "stop" action to the service.  The service will notify
               // us when playback has stopped.
               if (audioService != null) {
                  final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(i);
               }
               break;

            // Prev and Next go through the service only when it is playing this playlist.
            // Otherwise they move the local cursor and redraw rows without starting playback, and
            // with no playlist they show an error toast.
            case R.id.prev:
               if (isPlayingPlaylist()) {
                  final Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                  startService(i);
               } else if (playlist != null) {
                  playlist.previous();
                  final RecyclerView.Adapter adapter = trackList.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;

            case R.id.next:
               if (isPlayingPlaylist()) {
                  final Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(i);
               } else if (playlist != null) {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  final RecyclerView.Adapter adapter = trackList.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;

            // Shuffle is a two-state toggle based on currentShuffleMode, which prefers the stored
            // preference over the playlist's own value.
            case R.id.indicator_shuffle:
               // Toggle shuffle mode.
               if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               } else {
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
               break;

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
            // mode counts as OFF, so the first tap always selects ONE_TRACK.
            case R.id.indicator_repeat:
               // Toggle repeat mode.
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

   /**
    * The item id is the track position set in onCreateTrackMenu, and -1 or an unknown group goes
    * to the superclass. A case that ends in break still reaches the final return true, so a known
    * group is consumed even when its condition fails.
    */
   @Override
   public boolean onContextItemSelected(final MenuItem item) {
      final int position = item.getItemId();
      if (position != -1) {
         Intent i;
         switch (item.getGroupId()) {
            // Groups 1 to 3 share one pattern: if system settings can be written the sound is set
            // now; otherwise the user is asked first and the request is parked in the pending
            // fields.
            case 1: // Set ringtone.
               if (ringtoneAllowed) {
                  if (canWriteSettings()) {
                     setAsSound(1, position);
                  } else {
                     showWriteSettingsDialog(1, position);
                  }
                  return true;
               }
               break;

            case 2: // Set notification sound.
               if (notificationAllowed) {
                  if (canWriteSettings()) {
                     setAsSound(2, position);
                  } else {
                     showWriteSettingsDialog(2, position);
                  }
                  return true;
               }
               break;

            case 3: // Set alarm sound.
               if (alarmAllowed) {
                  if (canWriteSettings()) {
                     setAsSound(3, position);
                  } else {
                     showWriteSettingsDialog(3, position);
                  }
                  return true;
               }
               break;

            // Shares the selected item as plain text through ACTION_SEND, falling back to the app
            // name when the item yields no text; a missing item or playlist shows a toast instead.
            case 4: // Share.
               if (shareAllowed) {
                  i = null;
                  if (playlist != null) {
                     final AudioItem selectedItem = playlist.getItem(position);
                     if (selectedItem != null) {
                        String text = buildNowPlayingText(selectedItem);
                        if (text.length() == 0) {
                           final String appTitle = AppInfo.getAppName(this, appNameResId);
                           text = getString(R.string.listening_to, appTitle);
                        }
                        i = new Intent(android.content.Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(android.content.Intent.EXTRA_TEXT, text);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (i != null) {
                     startActivity(i);
                     return true;
                  }
               }
               break;

            // The fetch itself starts in onPrepareDialog for id 3, which reads pendingItem, so
            // pendingItem must be set before showDialog(3).
            case 6: // Get track info.
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null) {
                     selectedItem.type.isLiveStream();
                     pendingItem = selectedItem;
                     // The metadata is fetched when the progress dialog is prepared.
                     showDialog(3);
                  }
               }
               return true;

            // Play-and-cache applies only to downloadable, non-live items. It builds a
            // PendingIntent that will later start AudioService on this track, with an embedded
            // PendingIntent that reloads the saved playlist, and hands it to the cache download so
            // playback begins once the file is cached.
            case 11: // Play and cache.
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                     // Enqueue deferred playback to AudioService.
                     final int reqId = IdGenerator.next();
                     final Playlist pl = playlist;
                     final String title = selectedItem.title;
                     final Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
                     playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                     if (pl != null) {
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", pl.id);
                     }
                     playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68986_PlaylistManager.getPrefix());
                     if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                     }
                     final Intent load = Radio68986_PlaylistManager.createLoadIntent(this, "Radio68986_playlist.json");
                     playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                             PendingIntent.getService(this, IdGenerator.next(), load, 0));
                     // Each PendingIntent gets a fresh IdGenerator request code. PendingIntents
                     // whose intents differ only in extras and share a request code are treated as
                     // the same one, so reused codes would overwrite each other's extras.
                     final PendingIntent pi = PendingIntent.getService(this, reqId, playIntent, 0);
                     if (pi != null) {
                        // Without a bound cache service, the same download is sent as a DOWNLOAD
                        // intent, which also starts that service.
                        if (audioCacheService != null) {
                           audioCacheService.download(selectedItem.uri, false, true, pi);
                        } else {
                           final Intent download = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           download.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selectedItem.uri);
                           download.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                           download.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pi);
                           startService(download);
                        }
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }

                     // Analytics.
                     eventName();
                     getActivityTitleForAnalytics();
                     Analytics.trackEvent("Radio", "Play", "Radio68986");
                  }
               }
               break;

            // Cache-only queues the download on the bound service, or starts the service with
            // AUTOPLAY false.
            case 12: // Cache only.
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.queueDownload(selectedItem.uri);
                     } else {
                        final Intent download = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selectedItem.uri);
                        download.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                        startService(download);
                     }
                  }
               }
               break;

            // Cancelling needs a bound cache service; otherwise nothing is sent.
            case 13: // Cancel caching.
               if (playlist != null && audioCacheService != null) {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null) {
                     audioCacheService.cancelDownload(selectedItem.uri);
                  }
               }
               break;

            // Both play variants just call playTrack; the cache-only versus stream-first choice is
            // not made here.
            case 14: // Play (from cache only).
            case 15: // Play (stream first).
               playTrack(position);

               // Analytics.
               eventName();
               getActivityTitleForAnalytics();
               Analytics.trackEvent("Radio", "Play", "Radio68986");
               return true;

            // Pause and Stop act only when the chosen row is the current track of the same
            // playlist the service holds, so a menu on another row cannot stop the running track.
            case 16: // Pause.
               if (audioService != null && playlist != null) {
                  boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                  if (isCurrentTrack) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(i);
                     return true;
                  }
               }
               break;

            case 17: // Stop.
               if (audioService != null && playlist != null) {
                  boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                  if (isCurrentTrack) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(i);
                     return true;
                  }
               }
               break;

            // For the current track the player is released and the cache progress reset. For any
            // other row only the cache progress is reset, and only if the cache service is bound.
            // Rows are redrawn whenever either happened.
            case 18: { // Dismiss error.
               if (audioService != null && playlist != null) {
                  final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                  boolean changed = false;
                  if (isCurrentTrack) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     audioService.releasePlayer();
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                     }
                     changed = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(position), 0);
                     changed = true;
                  }
                  if (changed) {
                     final RecyclerView.Adapter adapter = trackList.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                     return true;
                  }
               }
            }
            break;

            // Deletes through the bound cache service when possible, else by starting it with a
            // DELETE intent.
            case 19: // Delete from cache.
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteCached(selectedItem.uri);
                     } else {
                        final Intent delete = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selectedItem.uri);
                        startService(delete);
                     }
                     return true;
                  }
               }
               break;

            default:
               return super.onContextItemSelected(item);
         }
      } else {
         return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Order matters. Controls and list must exist before the bundle restore calls setTrackTitle.
    * Playlist loading comes after the bundle is read, because a restored track-info state changes
    * the allowed playlist age.
    */
   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(Radio68986.this);

      // Set the toolbar title.
      setToolbarTitle(R.string.Radio68986_activity_title);

      // Inflate and extract radio controls.
      final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
      // The stub is inflated with NO_ID, so the inflated root keeps its own id. If inflation
      // returns nothing, the stub is hidden.
      if (controls != null) {
         controls.setLayoutResource(R.layout.radio_controls);
         controls.setInflatedId(View.NO_ID);
         if (controls.inflate() == null) {
            controls.setVisibility(View.GONE);
         }
      }

      // Button fields are looked up only if still null and wired only if found, since the inflated
      // controls may lack any of them.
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

      // Fixed size lets the RecyclerView skip relayout when only row contents change; the layout
      // manager is kept so scroll position can be saved and restored.
      trackList = (RecyclerView) findViewById(R.id.recycler);
      trackList.setHasFixedSize(true);
      listLayoutManager = new LinearLayoutManager(this);
      trackList.setLayoutManager(listLayoutManager);

      if (appNameResId == -1) {
         appNameResId = AppInfo.getAppNameResId(this);
      }

      // Capture the bundled contents.
      boolean retainedInfo = false;
      // Restores the track-info dialog state, the last failing status URL, the title text and the
      // refresh flags. A parcelled pendingItem marks that a track-info fetch was interrupted.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            retainedInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Check for an AutoPlayTrack intent.
      final Intent i = getIntent();
      // The "fromNotification" flag is read but not kept; only the auto-play position is stored.
      if (i != null) {
         autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
         i.getBooleanExtra("fromNotification", false);
      }

      playFirstPending = false;
      // If the manager is already loading (for example after rotation), no second load is started.
      // Expandability is computed only on a fresh start, and the spinner is shown only if an
      // expansion is in progress.
      if (Radio68986_PlaylistManager.isLoading(Radio68986.this)) {
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(Radio68986.this, R.array.Radio68986_track_types,
                    R.array.Radio68986_track_files);
            if (playlistExpandable) {
               refreshNeeded = true;
            }
         }
         if (Radio68986_PlaylistManager.isExpanding(Radio68986.this)) {
            showRefreshProgress();
         }
      } else {
         // Expandable playlists are loaded from the manager's saved file, and the result arrives
         // later through PlaylistManagerReceiver. 1000*60*60*24 is 86,400,000 ms.
         playlistExpandable = Playlist.isExpandable(Radio68986.this, R.array.Radio68986_track_types,
                 R.array.Radio68986_track_files);
         if (playlistExpandable) {
            if (!retainedInfo && !showingTrackInfo) {
               // Accept a saved playlist up to one day old unless track info is being restored.
               loadPlaylist(1000 * 60 * 60 * 24);
            } else {
               loadPlaylist(0);
            }
            refreshNeeded = true;
         } else {
            // Load a static playlist from local assets.
            final Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
            pb.path = "Radio68986/radio_playlist_378077_396765_68986";
            // Files, titles, descriptions and types come from four parallel resource arrays.
            final Playlist.PlaylistBuilder tracks = pb.fromResources(this, R.array.Radio68986_track_files,
                    R.array.Radio68986_track_titles,
                    R.array.Radio68986_track_descriptions,
                    R.array.Radio68986_track_types);
            tracks.source = Playlist.PlaylistSource.AUTOMATIC;
            tracks.shuffleMode = currentShuffleMode();
            tracks.repeatMode = Playlist.RepeatMode.OFF;
            // The class name serves as the playlist id, the same id refreshPlaylist gives the
            // template it hands to the manager.
            tracks.id = getClass().getName();
            playlist = tracks.build();

            refreshList();
         }
      }

      // Hardware volume keys on this screen adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Initialize content ads.
      AdHelper.loadBanner(Radio68986.this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Detect first screen orientation.
      final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      // The display rotation at creation is stored; -1 remains if no display is returned.
      if (display != null) {
         rotation = display.getRotation();
      }

      // Apply app theming.
      final int themeDefaultValue = -1;
      // -1 asks applyThemeColor to take the primary colour of the toolbar theme.
      applyThemeColor(themeDefaultValue);
   }

   /**
    * With managed dialogs, onCreateDialog runs once per id until removeDialog, and onPrepareDialog
    * runs on each showDialog. So dialog 2 only inflates here, and its content is filled in
    * onPrepareDialog.
    */
   @Override
   protected Dialog onCreateDialog(int which) {
      Dialog result = null;
      switch (which) {
         case 2: // Track info.
            // The inflated view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(Radio68986.this).inflate(R.layout.audio_track_info, null);
            final Dialog dialog = new android.support.v7.app.AlertDialog.Builder(Radio68986.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface di, int button) {
                          showingTrackInfo = false;
                       }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface di) {
                          showingTrackInfo = false;
                       }
                    }).create();
            result = dialog;
            break;

         // Cancelling the wait dialog cancels the running info task and drops the pending item.
         // The dialog is removed so the next request builds a fresh one.
         case 3: // Track info waiting.
         {
            final ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(final DialogInterface di) {
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            result = pd;
         }
         break;

         default:
            result = super.onCreateDialog(which);
            break;
      }
      return result;
   }

   /**
    * The share item is forced into the action bar or removed. The refresh item is kept only when
    * refreshNeeded, and a spinner requested earlier is applied now that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      final MenuInflater mi = getMenuInflater();
      mi.inflate(R.menu.radio_list_options_menu, menu);
      if (shareInMenu) {
         final MenuItem shareItem = menu.findItem(R.id.share);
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
      // refreshItem is cleared when the item is removed, so show/hideRefreshProgress become
      // no-ops.
      if (refreshNeeded) {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshProgress) {
            showRefreshProgress();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(mi, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any running track-info task and drops the pending item and service reference before
    * the activity goes away.
    */
   @Override
   protected void onDestroy() {
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // found starts true and is set false for items this method does not fully handle, so they
      // also go to the superclass.
      boolean found = true;
      switch (item.getItemId()) {
         case R.id.goto_current_track: {
            Toast.makeText(Radio68986.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         }
         break;

         // The scroll position is saved before the manager is asked to rebuild the list, so
         // refreshList can scroll back to it when PLAYLIST_EXPANDED arrives.
         case R.id.refresh:
            savePlaylistPosition();
            refreshPlaylist();

            // Analytics.
            eventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio68986");

            Analytics.trackEvent("Radio", "Refresh", null);
            break;

         // Shuffle items set the mode without a toast and still pass the item on to the
         // superclass.
         case R.id.shuffle_mode_on: {
            final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            found = false;
         }
         break;

         case R.id.shuffle_mode_off: {
            final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            found = false;
         }
         break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
               setRepeatMode(mode, null);
            } else {
               found = false;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(mode, null);
            } else {
               found = false;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(mode, null);
            } else {
               found = false;
            }
            break;

         case R.id.stop:
            // Send a "stop" action to the service.  The service will notify
            // us when playback has stopped.
            if (audioService != null) {
               final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(i);
            }
            break;

         // Share prefers the service's now-playing text when it has a track and the text is not
         // the no_track string, appending the URI for remote items. Without a service track it
         // uses the local current item. Example: text "X" on a remote item with URI U gives the
         // listening_to text for X, then a space, then U.
         case R.id.share:
            String text = "";

            // Get current track, if available; else use the default text.
            if (audioService != null && audioService.hasTrack()) {
               final String currentTrack = audioService.getNowPlayingText();
               if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, currentTrack);
               }
               final AudioItem ai = audioService.getCurrentItem();
               if (ai != null && ai.isRemote()) {
                  if (text.length() > 0) {
                     text += ' ';
                  }
                  text += ai.uri;
               }
            } else if (playlist != null) {
               final int idx = playlist.getCurrentIndex();
               if (idx != -1) {
                  final AudioItem ai = playlist.getCurrentItem();
                  text = buildNowPlayingText(ai);
               }
            }
            // Falls back to the app name when neither source produced text.
            if (text.length() == 0) {
               // Nothing was detected.  Apply a default message.
               final String appTitle = AppInfo.getAppName(this, appNameResId);
               text = getString(R.string.listening_to, appTitle);
            }
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;

         default:
            found = false;
            break;

      }
      if (!found) {
         found = super.onOptionsItemSelected(item);
      }
      return found;
   }

   /**
    * Saving here keeps the scroll position, playback state and current track even if the process
    * is killed later.
    */
   @Override
   protected void onPause() {
      super.onPause();

      savePlaylistPosition();

      configRetained = false;
   }

   /**
    * Refills dialog contents on every showDialog call, because the dialog objects themselves are
    * reused.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog d) {
      super.onPrepareDialog(id, d);

      // Fill in the track info dialog if we're going to show the results.
      if (id == 2) {
         // Filled only while showingTrackInfo is set and the view was inflated. The title falls
         // back to track_has_no_title when empty.
         if (showingTrackInfo && trackInfoView != null) {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
               tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                       : getString(R.string.track_has_no_title));
            }

            // Artist.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            // Artist, album, year, stream status and description each have a heading, a divider
            // and a text view. A section with text shows all three; an empty or null one hides all
            // three with GONE, so no gap is left.
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);
                  // Scroll to correct location.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  // The saved scroll offset is applied in a posted runnable, after the ScrollView
                  // has laid out the new text.
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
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
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         // Dialog 3 starts the metadata fetch for pendingItem, and each path ends by removing
         // dialog 3 and showing dialog 2 or a toast.
         final AudioItem selectedItem = pendingItem;
         if (selectedItem != null) {
            // Live streams fetch their status page unless this URL failed last time. An HTTP or
            // bad-HTML error records the URL, so the next request for it goes straight to empty
            // info.
            if (selectedItem.type.isLiveStream()) {
               if (isNewHtml(selectedItem.uri)) {
                  pendingItem = selectedItem;
                  final StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.LoadListener() {
                          @Override
                          public void onLoaded(TrackMetadata2 metadata) {
                        showTrackInfo(selectedItem, metadata);
                          }

                          @Override
                          public void onError(String url, int code) {
                              if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                  lastBadHtml = url;
                              }
                          }
                      });
                  pendingTask = task;
                  task.execute(new String[]{selectedItem.uri});
                  return;
               }
               // Nothing new to fetch for this stream; show what we have.
               showTrackInfo(selectedItem, TrackMetadata2.getEmptyStreamInfo());
               return;
            }
            // Files use MetadataCallback, which fills artist, album and year from the metadata
            // (empty strings when it is null), clears the stream-status field and opens dialog 2
            // with the scroll reset to the top.
            pendingItem = selectedItem;
            final MetadataCallback listener = new MetadataCallback() {
                @Override
                public void onMetadata(TrackMetadata metadata) {
                    pendingTask = null;
                    pendingItem = null;
                    removeDialog(3);
                    trackInfoTitle = selectedItem.title;
                    trackInfoArtist = metadata != null ? metadata.artist : "";
                    trackInfoAlbum = metadata != null ? metadata.album : "";
                    trackInfoYear = metadata != null ? metadata.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                }
            };
            // Asset items are opened from the app's assets, with the playlist folder prefixed when
            // set: folder "radio" and URI "a.mp3" open "radio/a.mp3".
            if (selectedItem.isAsset()) {
               final MetadataLoadTask task = new MetadataLoadTask(listener);
               pendingTask = task;
               try {
                  String path = selectedItem.uri;
                  final String dir = playlist != null ? playlist.folder : null;
                  if (dir != null && !"".equals(dir)) {
                     path = dir + "/" + path;
                  }
                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  pendingTask = null;
                  pendingItem = null;
                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public void run() {
                           showTrackInfo(selectedItem, TrackMetadata2.getEmptyStreamInfo());
                        }
                     });
                  }
                  return;
               }
            }
            // Other non-live items are fetched from their URI by RemoteInfoTask using the same
            // callback.
            final RemoteInfoTask task = new RemoteInfoTask(listener);
            pendingTask = task;
            task.execute(new String[]{selectedItem.uri});
            return;
         }
         // With no pending item, the wait dialog is removed on the next main-loop pass and an
         // error toast shown.
         if (handler != null) {
            handler.post(new Runnable() {
               @Override
               public void run() {
                  removeDialog(3);
                  Toast.makeText(Radio68986.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            });
         }
         // Analytics.
         Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the sound groups that setAsSound passed to requestPermissions; a
    * grant sets that sound type for the parked track position. An empty result array (a cancelled
    * request) sets nothing.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
         case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
         }
         break;

         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
         }
         break;

         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
         }
         break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // The pending request is cleared after any result, granted or not, so a later grant cannot
      // act on a stale track position.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Coming back from the background, an expandable playlist is refreshed to match the manager's
    * state: EXPANDED rebuilds it, and SAVED reloads the saved file if it is at most one day old.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdHelper.reset();

         final PlaylistStatus status = Radio68986_PlaylistManager.readStatus(Radio68986.this);
         if (status == PlaylistStatus.EXPANDED) {
            refreshPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            // Load playlist from cached file, if possible.
            final int maxAgeMS = 1000 * 60 * 60 * 24;
            loadPlaylist(maxAgeMS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Marks that a configuration change is retaining state; onPause clears the flag again.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Keys mirror those read in onCreate. pendingItem is written only when present, so a missing
    * key restores as null.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      if (pendingItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      }
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      final boolean b = showingTrackInfo;
      savedInstanceState.putBoolean("ShowingTrackInfo", b);
      // The scroll offset is read from the live view only while the dialog is showing; otherwise
      // the key is absent and onCreate defaults it to 0.
      if (b && trackInfoView != null) {
         // Capture position of the Track Info scroll view.
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgress);
      savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      savedInstanceState.putString("StatusText", statusText);
   }

   /**
    * Binding is asynchronous, so the updateFromService call at the end only has an effect when the
    * service reference is still set from an earlier connection. Each receiver is created and
    * registered only when its field is null, and onStop nulls it, so each start registers it
    * exactly once.
    */
   @Override
   protected void onStart() {
      super.onStart();

      // Get a copy of our current player preference.
      playerType = PodcastPreferences.getPlayerType(this);

      // The two flags stop a second bind while one is connected or still pending; BIND_AUTO_CREATE
      // creates the service if it is not running.
      if (!serviceBound && !bindStarted) {
         // Start our service, if we need to (we might just be reconnecting).
         bindStarted = true;
         final Intent i = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
         i.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
         bindService(i, audioConnection, BIND_AUTO_CREATE);
      }
      // The cache service is bound in the same way, independently of the audio service.
      if (!cacheBound) {
         Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
         cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
      }

      // Receivers go through LocalBroadcastManager, so they only hear broadcasts sent within this
      // app's process.
      if (audioReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68986.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio68986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio68986.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio68986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio68986.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Brings the title, time and play/pause buttons up to date with whatever the service is
      // doing.
      updateFromService();
   }

   /**
    * Undoes onStart in reverse. Save the expandable playlist unless a save is already running,
    * stop the cache sync, unbind both services, unregister all receivers, then drop cached views
    * and timers.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (playlistExpandable && !Radio68986_PlaylistManager.isSaving(Radio68986.this)) {
         // Tell the playlist manager to save our playlist.
         savePlaylist();
      }

      // Cancelling keeps the background pass from running on against a stopped activity and skips
      // its list refresh.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (serviceBound || bindStarted) {
         unbindService(audioConnection);
         serviceBound = false;
         bindStarted = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if (audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Clearing trackTitleView makes the next updateFromService rewrite the title, because it
      // only sets the title when that field is null.
      trackTitleView = null;
      seekBar = null;
      // Removing the pending progress runnable ends the once-a-second refresh while the screen is
      // not visible.
      if (currentTimeView != null) {
         currentTimeView.removeCallbacks(progressUpdater);
      }
      stopBlinking();
      hideRefreshProgress();
   }

   /**
    * A background colour of -1 leaves the control strip as it is; the text colour still goes
    * through applyThemeColor.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;
         final LinearLayout controlGroup = (LinearLayout) this.findViewById(R.id.music_controls);
         if (controlGroup != null) {
            controlGroup.setBackgroundColor(toolbarColor);
         }
      }

      // Apply theme colors.
      applyThemeColor(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Clears the pending fetch at once, then posts the dialog swap so it runs after the current
    * callback or onPrepareDialog returns. The analytics label depends on whether the item's URL is
    * the last failing one.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
      pendingTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               fillTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
         });
      }
   }

   /**
    * The empty-info object is detected by identity, so only real status data builds the extra
    * text. Artist, album and year are cleared, since streams supply none.
    */
   private void fillTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
      String shoutcast;
      if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
         final String separator = System.getProperty("line.separator");
         // With a song title the dialog title becomes the station title, two line separators and
         // the song, e.g. "Station", a blank line, then "Song".
         trackInfoTitle = metadata.getSongTitle().length() > 0
                 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
         // The status block has five lines: online or offline (any non-zero status counts as
         // online), current with unique listeners, peak listeners, maximum listeners and bitrate.
         shoutcast = new StringBuilder()
                 .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                         : R.string.metadata_status_offline)).append(separator)
                 .append(getString(R.string.metadata_current_listeners,
                         Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                 .append(getString(R.string.metadata_peak_listeners,
                         Integer.valueOf(metadata.peakListeners))).append(separator)
                 .append(getString(R.string.metadata_max_listeners,
                         Integer.valueOf(metadata.maxListeners))).append(separator)
                 .append(getString(R.string.metadata_bitrate,
                         Integer.valueOf(metadata.bitrate))).toString();
      } else {
         trackInfoTitle = item.title;
         shoutcast = "";
      }
      trackInfoShoutcast = shoutcast;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * A null URL is never new; any other URL is new unless it equals the last failing one.
    */
   private boolean isNewHtml(final String url) {
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * False without a bound cache service or a file name; otherwise checks the path the cache
    * service maps the name to.
    */
   private boolean cachedFileExists(final String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0
              && new File(audioCacheService.getCachedPath(fileName)).exists();
   }

   /**
    * Hands a freshly loaded playlist to the service without losing what it is playing. If the
    * service's list differs from the new one but is the same playlist, the service's current item
    * is located in the new list and selected. Its playback state is copied over. A service holding
    * some other playlist is left alone.
    */
   private void syncServicePlaylist(final Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         final Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null) {
            Playlist.prepare();
            // Both callers assign playlist before calling, so here playlist and newPlaylist are
            // the same object.
            if (!serviceList.matches(playlist)) {
               if (!serviceList.isSamePlaylist(newPlaylist)) {
                  return;
               }
               int idx = serviceList.getCurrentIndex();

               // Keep the service's current item selected in the new list.
               if (idx == -1 || !AudioItem.areSame(serviceList.getItem(idx), audioService.getCurrentItem())) {
                  // The service's index is kept only if it still points at the service's current
                  // item. Otherwise the item is looked up in the new list by object and then by
                  // URI, and -1 leaves the new list's index unchanged.
                  final AudioItem selected = audioService.getCurrentItem();
                  if (selected != null) {
                     idx = newPlaylist.indexOf(selected);
                     if (idx == -1) {
                        idx = newPlaylist.indexOfUri(selected.uri);
                     }
                  } else {
                     idx = -1;
                  }
               }
               if (newPlaylist.isValidIndex(idx)) {
                  newPlaylist.setCurrentIndex(idx);
               }
            }
            // Copying the state lets rows show playing or paused correctly for the adopted list.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         // Also reached when the service has no list, in which case the new playlist is handed
         // over unchanged.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   private void startBlinking() {
      if (blinker != null) {
         blinker.start();
      }
   }

   /**
    * Forcing the view visible after stopping keeps it from staying hidden when the blink stopped
    * in its invisible phase.
    */
   private void stopBlinking() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * The seek bar is looked up lazily; if the layout has none, only the time text is reset.
    */
   private void resetSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setTimeText("0:00");
   }

   /**
    * A shared preferences file for the mode settings, separate from getPreferences, which holds
    * this activity's list position and current track.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The stored PLAYLIST_MODE name wins. Otherwise the mode comes from the local playlist, then
    * the service, and finally SEQUENTIAL. valueOf throws for a stored string that is not a
    * ShuffleMode name.
    */
   private Playlist.ShuffleMode currentShuffleMode() {
      final String stored = getPrefs().getString("PLAYLIST_MODE", null);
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

   private void applyThemeColor(final int color) {
      // Apply custom color for content; -1 falls back to the toolbar theme.
      if (color == -1) {
         // When the toolbar theme attribute does not resolve, themeColor keeps its previous value,
         // initially the field's default.
         final int res = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (res != 0) {
            themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, res));
         }
      } else {
         themeColor = color;
      }
      // themeTextColor becomes the theme's accent, falling back to themeColor. The views below are
      // tinted with themeColor, buttons through an SRC_IN filter that recolours their icon shapes.
      themeTextColor = themeColor;
      final int textId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (textId != 0) {
         themeTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, textId), themeColor);
      }
      final ImageView btnPlay = (ImageView) findViewById(R.id.play);
      if (btnPlay != null) {
         btnPlay.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView btnPause = (ImageView) findViewById(R.id.pause);
      if (btnPause != null) {
         btnPause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView txtTitle = (TextView) findViewById(R.id.track_title);
      if (txtTitle != null) {
         txtTitle.setTextColor(themeColor);
      }
      final TextView txtTime = (TextView) findViewById(R.id.time_current);
      if (txtTime != null) {
         txtTime.setTextColor(themeColor);
      }
      final ImageView btnStop = (ImageView) findViewById(R.id.stop);
      if (btnStop != null) {
         btnStop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Sets the mode on the local list and on the service's list, which may be the same object, and
    * persists the name under PLAYLIST_MODE for currentShuffleMode. A null or empty message shows
    * no toast.
    */
   private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
      }
      Playlist p = null;
      AudioService svcPtr = audioService;
      if (svcPtr != null) {
         p = svcPtr.getPlaylist();
      }
      if (p != null) {
         p.shuffleMode = shuffleMode;
      }
      final SharedPreferences prefs = getPrefs();
      SharedPreferences.Editor editor;
      if (prefs != null) {
         editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0) {
         showToast(msg);
      }
   }

   /**
    * Goes through the service's setter, updates the local list and stores the name under
    * REPEAT_MODE; the menu paths pass a null message, so no toast appears.
    */
   private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      final SharedPreferences prefs = getPrefs();
      SharedPreferences.Editor editor;
      if (prefs != null) {
         editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0) {
         showToast(msg);
      }
   }

   /**
    * Writing system settings needs a runtime grant only from API 23; earlier versions always
    * report true.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      }
      return true;

   }

   /**
    * Parks the request, then on OK opens the system screen for this package with request code 50,
    * which onActivityResult resumes. Cancel, the negative button or dismissing the dialog all drop
    * the parked request.
    */
   private void showWriteSettingsDialog(final int requestCode, final int dataIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = dataIndex;
      final String msg = getString(R.string.write_settings_permission_request);
      showPermissionDialog(msg,
              new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                       case android.content.DialogInterface.BUTTON_POSITIVE:
                          final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                          intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                          startActivityForResult(intent, 50);
                          return;

                       case android.content.DialogInterface.BUTTON_NEGATIVE:
                       default:
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                          return;
                    }
                 }
              },
              new DialogInterface.OnCancelListener() {
                 @Override
                 public void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                 }
              }
      );
   }

   /**
    * Storage permission comes first. Without it, a rationale dialog or a direct request is shown,
    * and the early return leaves the pending fields set for onRequestPermissionsResult. With it,
    * groups 1, 2 and 3 map to ringtone, notification and alarm types, and any other code sets
    * nothing.
    */
   private void setAsSound(final int requestCode, final int dataIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = dataIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final String msg = getString(R.string.file_save_permission_request);
            showPermissionDialog(msg,
                    new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                          switch (which) {
                             case android.content.DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio68986.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;

                             case android.content.DialogInterface.BUTTON_NEGATIVE:
                             default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                          }
                       }
                    },
                    new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(final DialogInterface dialog) {
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                       }
                    }
            );
         } else {
            // The sound group number doubles as the permission request code, which is how
            // onRequestPermissionsResult knows which type to set.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
         return;
      }
      switch (requestCode) {
         case 1:
            setRingtone(dataIndex, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            setRingtone(dataIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            setRingtone(dataIndex, RingtoneManager.TYPE_ALARM);
            break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * The same click listener serves both buttons; it tells them apart by the which argument.
    */
   private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancel) {
      new android.support.v7.app.AlertDialog.Builder(Radio68986.this)
              .setMessage(msg)
              .setPositiveButton(R.string.ok_button, onClickListener)
              .setNegativeButton(R.string.cancel_button, onClickListener)
              .setOnCancelListener(onCancel)
              .create().show();
   }

   /**
    * statusText is updated even when the view is missing, so the text survives into the saved
    * instance state.
    */
   private void setTrackTitle(final String text) {
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   /**
    * One Toast is reused and its text replaced, so quick repeated toggles change the message
    * instead of queueing toasts.
    */
   private void showToast(final String text) {
      if (text != null && text.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * The first fully visible row is stored as listIndex for refreshList, with 0 when none is fully
    * visible. The playback state name and current index are stored only when a playlist exists.
    */
   private void savePlaylistPosition() {
      if (listLayoutManager != null) {
         int firstPos = listLayoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstPos == RecyclerView.NO_POSITION) {
            firstPos = 0;
         }
         final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstPos);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Uses the playlist's isSamePlaylist check rather than object identity, so an equivalent list
    * loaded again still counts.
    */
   private boolean isPlayingPlaylist() {
      // Returns true if the service is playing our playlist, false otherwise.
      return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   /**
    * Checks run in order: external storage mounted, playlist present, valid position, not a live
    * stream, and a phone-capable device for ringtones. The first failure shows its toast. Success
    * passes the item, folder and type to SetRingtoneService.
    */
   private void setRingtone(final int trackIndex, final int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (selectedItem != null) {
               if (!selectedItem.type.isLiveStream()) {
                  if (isVoiceCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                     // Let the service set the sound.
                     final Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", selectedItem);
                     intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  } else {
                     // Warning: user is attempting to set a ringtone on a device without voice capabilities.
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               } else {
                  // Warning: user is attempting to set a live stream as a ringtone.
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               }
            } else {
               // Error: could not get the selected item.
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            // Error: no playlist.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         // Warning: cannot set a ringtone if external storage is unavailable.
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Turns a RingtoneManager type into the label used in warning toasts. Only the three types
    * setRingtone receives are accepted, and any other throws.
    */
   private String ringtoneTypeName(final int ringtoneType) {
      int id;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(id);
   }

   /**
    * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE, a device without calling,
    * returns false.
    */
   private boolean isVoiceCapable() {
      final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Expands the refresh item's action view when the item exists; otherwise the flag stays set for
    * onCreateOptionsMenu to apply later.
    */
   private void showRefreshProgress() {
      refreshProgress = true;
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         refreshProgress = false;
      }
   }

   /**
    * The flag is cleared even without a menu item, so a deferred spinner request is dropped.
    */
   private void hideRefreshProgress() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      refreshProgress = false;
   }

   /**
    * Acts only when the service plays this playlist, so another screen's playback never changes
    * these controls.
    */
   private void updateFromService() {
      if (audioService != null && isPlayingPlaylist()) {
         if (audioService.hasTrack()) {
            // The title is written only when trackTitleView is null; setTrackTitle then caches the
            // view, so later updates leave the title to the broadcasts.
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            final int pos = audioService.getPosition();
            if (pos != -1) {
               setTimeText(TimeFormatter.format(pos));
            } else {
               setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               // Removing before posting keeps exactly one progress runnable queued, however often
               // this runs.
               if (currentTimeView != null) {
                  currentTimeView.removeCallbacks(progressUpdater);
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
         } else {
            setTimeText("0:00");
         }
         final boolean playing = audioService.isPlaying();
         updatePlayPauseButtons(playing);
      }
   }

   private void setTimeText(final String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * Pause shows only when the service is playing this playlist, and Play shows otherwise; exactly
    * one of the two is visible when both exist.
    */
   private void updatePlayPauseButtons(final boolean playing) {
      final boolean shouldShowPause = playing && isPlayingPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (shouldShowPause) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (shouldShowPause) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Needs an adapter item at the position and a service reference; otherwise only the local index
    * changes. The service gets the whole list plus the index in a play intent.
    */
   private void playTrack(final int trackIndex) {
      // Start the player (or the service itself, if it isn't already running), and set the current selected item.
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }
      final AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
      final AudioItem ai = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
      if (ai != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
            startService(i);
            // Clearing the cached title view makes the next updateFromService write the new
            // track's title.
            trackTitleView = null;
            // If the connection was lost, the play intent is reused to bind again, and
            // onServiceConnected refreshes the screen; otherwise the screen updates at once.
            if (!serviceBound) {
               bindStarted = true;
               bindService(i, audioConnection, BIND_AUTO_CREATE);
            } else {
               updateFromService();
            }
         }
      }
   }

   /**
    * Gives the manager a template playlist carrying this screen's path, shuffle mode and id, along
    * with the resource array ids. With SAVE_AFTER_EXPANDING the manager also writes the result to
    * the playlist file. Completion arrives as PLAYLIST_EXPANDED or an ERROR status.
    */
   private void refreshPlaylist() {
      // Ask the playlist manager to expand the playlist; it broadcasts when done.
      final Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68986.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68986_PlaylistManager.class);

      Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(Radio68986.this);
      pb.path = "Radio68986/radio_playlist_378077_396765_68986";
      pb.source = Playlist.PlaylistSource.AUTOMATIC;
      pb.shuffleMode = currentShuffleMode();
      pb.repeatMode = Playlist.RepeatMode.OFF;
      pb.id = getClass().getName();
      Radio68986_PlaylistManager.setCurrentPlaylist(pb.build());
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68986_track_files);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68986_track_titles);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68986_track_descriptions);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68986_track_types);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68986_playlist.json");
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshProgress();
   }

   /**
    * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
    * receiver rebuild the playlist through refreshPlaylist.
    */
   private void loadPlaylist(final long maxAgeMS) {
      final Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68986.PlaylistManager.action.LOAD", null, Radio68986.this, Radio68986_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68986_playlist.json");
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
      startService(intent);
   }

   /**
    * The adapter is created once and later only given the new list. Then the list scrolls to the
    * saved row, and any pending auto-play runs.
    */
   private void refreshList() {
      if (trackList == null) {
         return;
      }

      if (trackList.getAdapter() == null) {
         trackList.setAdapter(new AudioListAdapter(Radio68986.this, this, this, playlist, R.layout.audio_list_row_radio68986));
      } else {
         final AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      String prefKey = "listIndex";
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         final int firstPos = prefs.getInt(prefKey, 0);
         if (listLayoutManager != null) {
            listLayoutManager.scrollToPosition(firstPos);
         }
      }
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            final boolean playingTargetList = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play starts only if the service is stopped or paused on another list. Example:
            // paused on this list, nothing plays, yet autoPlayTrack is still cleared.
            if ((audioService.isStopped()) || (audioService.isPaused() && !playingTargetList)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            playFirstPending = false;
         } else if (playFirstPending) {
            final boolean playingTargetList = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped()) || (audioService.isPaused() && !playingTargetList)) {
               playTrack(0);
            }
            playFirstPending = false;
         }
      }
   }

   /**
    * The manager reads the list from its static current-playlist slot, so that slot is set just
    * before the SAVE intent is sent.
    */
   private void savePlaylist() {
      final Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68986.PlaylistManager.action.SAVE", null, Radio68986.this, Radio68986_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68986_playlist.json");
      Radio68986_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Always returns "radio_event".
    */
   private static String eventName() {
      final String module = "Radio".toLowerCase();
      return module + "_event";
   }

   /**
    * Updates the controls from playback service broadcasts, ignoring everything unless the service
    * plays this playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if (!isPlayingPlaylist()) {
            return;
         }
         if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
            final String info = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
            intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
            // The state extra is parsed by enum name; a missing or unknown name makes valueOf
            // throw.
            final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(info);
            switch (state) {
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;

               case Playing:
                  updateFromService();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               // Pausing keeps the position on screen but blinks it; Playing and Preparing stop
               // the blink.
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;

               // Stopping resets the seek bar and time and blanks the title unless it already
               // shows no_track.
               case Stopped:
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
            }
            // Every state change redraws all rows, so per-row playing or paused indicators follow
            // the service.
            final RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
            // The seek position extra defaults to 0 and drives both the seek bar, when present,
            // and the time text.
            if (seekBar != null) {
               final int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            } else {
               final int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(position));
            }
         } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String npText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. While stopped, new text is replaced by "" if the old
            // title has not been cleared, matching the Stopped branch above.
            if (npText == null || npText.length() == 0) {
               npText = getString(R.string.no_track);
            } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
               // Suppress the text if we're stopped and the old text hasn't been cleared.
               npText = "";
            }
            setTrackTitle(npText);
         } else if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)
                 && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
            // Error broadcasts show their message as the title; a null message leaves the title
            // unchanged.
            final String info = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
            if (info != null) {
               setTrackTitle(info);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
      }
   }


   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Applies playlist manager results: loaded or expanded lists replace the local one, a failed
    * load triggers a rebuild, and an expansion error hides the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if ("com.mivorio.dev396765.app378077.Radio68986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Get the updated playlist.
            final boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            // playingPlaylist was computed from the old list before the swap: true when the
            // service has no list or plays the same playlist.
            final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            final Playlist p = Radio68986_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               // A loaded list is saved back straight away; for an expanded list refreshPlaylist
               // has already asked the manager to save.
               savePlaylist();
               // If the service was playing the old list (or had none), it gets the new object, so
               // both sides share it again.
               if (playingPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updateFromService();
               // A paused service restarts the blinking time after the UI refresh.
               if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         } else if ("com.mivorio.dev396765.app378077.Radio68986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // The saved playlist could not be loaded; rebuild it.
            refreshPlaylist();
         } else if ("com.mivorio.dev396765.app378077.Radio68986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Get the updated playlist.
            final boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            // Repeat is reset to OFF and shuffle taken from preferences, as for a loaded list.
            final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            final Playlist p = Radio68986_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               if (playingPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // The spinner is hidden even when the manager returned no playlist.
            hideRefreshProgress();
         } else if ("com.mivorio.dev396765.app378077.Radio68986.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Saving the playlist was successful.
         } else if ("com.mivorio.dev396765.app378077.Radio68986.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Status names arrive as strings and are parsed with valueOf. Load and save errors are
            // ignored; only an expansion error hides the spinner.
            final String reason = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
            if (reason != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(reason);
               switch (status) {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                     break;

                  case ERROR_EXPANDING:
                     // Could not expand a playlist.
                     hideRefreshProgress();
                     break;
               }
            }
         }
      }
   }

   /**
    * Walks the playlist off the UI thread, correcting each item's cache entry against the files on
    * storage and against what the service is playing. It returns whether any entry changed so the
    * list is redrawn only then.
    */
   final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
      /**
       * Set by cacheConnection before execute; the task reads the activity's playlist and services
       * through it.
       */
      Radio68986 activity;

      @Override
      protected Boolean doInBackground(final Object... params) {
         // The playlist and service references are read once at the start, so a playlist swapped
         // during the pass does not affect this run.
         final Playlist playlist = activity.playlist;
         AudioService currentService = activity.audioService;
         boolean changed = false;
         if (playlist != null && activity.audioCacheService != null) {
            final String storageState = Environment.getExternalStorageState();
            // Cached files count as available when storage is mounted read-write or read-only.
            final boolean cacheInStorage = Environment.MEDIA_MOUNTED.equals(storageState)
                  || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
            final boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if (currentService != null) {
               final boolean isPlaylistPlaying = playlist.isSamePlaylist(currentService.getPlaylist());
               // For a list the service is not playing, items are compared with AudioItem.empty()
               // rather than the service's current item.
               final AudioItem currentItem = isPlaylistPlaying ? currentService.getCurrentItem() : AudioItem.empty();
               final int len = playlist.size();
               for (int i = 0; i < len; ++i) {
                  if (isCancelled()) {
                     break;
                  }
                  final AudioItem ai = playlist.getItem(i);
                  if (ai != null) {
                     final String path = ai.uri;
                     final boolean isCurrentItem = ai.isSameAs(currentItem);
                     if (activity.audioCacheService.hasItem(path)) {
                        // There is a cache entry for this item; check it against the stored file.
                        final CacheItem ci = activity.audioCacheService.getCacheItem(path);
                        // An entry flagged cached whose file is gone, or whose storage is
                        // unavailable, is unflagged. A DOWNLOADED entry not yet flagged is flagged
                        // if its file exists, else reset to NONE.
                        if (ci.cached) {
                           if (!(cacheInStorage && activity.cachedFileExists(ci.fileName))) {
                              activity.audioCacheService.setItemCached(path, false);
                              changed = true;
                           }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cacheInStorage && activity.cachedFileExists(ci.fileName)) {
                              activity.audioCacheService.setItemCached(path, true);
                           } else {
                              activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        // Queued downloads are re-queued when the network allows downloading.
                        // Entries left PLAYING or STREAMING for an item the service is not playing
                        // become STOPPED.
                        final CacheItem.CacheState oldState = ci.state;
                        if (downloadAllowed && oldState == CacheItem.CacheState.QUEUED) {
                           // Retry queued downloads.
                           if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                              activity.audioCacheService.queueDownload(ai.uri);
                           }
                        } else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING)
                                && (!isPlaylistPlaying || !isCurrentItem)) {
                           // Not actively playing this item, so mark it stopped.
                           activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // If the current track (in the current list) is playing or paused, update the state appropriately.
                     if (isPlaylistPlaying && isCurrentItem) {
                        // The service's current item in this list gets STREAMING, PLAYING or
                        // PAUSED to match the service; a stopped service leaves its state alone.
                        if (currentService.isPlaying()) {
                           if (currentService.isStreaming()) {
                              activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        } else if (currentService.isPaused()) {
                           activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service only the file checks run, and continue skips items that already
               // agree with storage, so changed stays false for them.
               final int len = playlist.size();
               for (int i = 0; i < len; ++i) {
                  if (isCancelled()) {
                     break;
                  }
                  final AudioItem ai = playlist.getItem(i);
                  if (ai != null) {
                     final String path = ai.uri;
                     if (activity.audioCacheService.hasItem(path)) {
                        // There is a cache entry for this item; check it against the stored file.
                        final CacheItem ci = activity.audioCacheService.getCacheItem(path);
                        if (ci.cached) {
                           if (cacheInStorage && activity.cachedFileExists(ci.fileName)) {
                              continue;
                           }
                           activity.audioCacheService.setItemCached(path, false);
                        } else {
                           if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (cacheInStorage && activity.cachedFileExists(ci.fileName)) {
                              activity.audioCacheService.setItemCached(path, true);
                           } else {
                              activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         return new Boolean(changed);
      }

      @Override
      protected void onPostExecute(final Boolean changed) {
         // A cancelled task or a pass that changed nothing leaves the list as it is.
         if (!isCancelled() && changed) {
            if (activity.trackList != null) {
               final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected void onCancelled() {
      }


   }
}
