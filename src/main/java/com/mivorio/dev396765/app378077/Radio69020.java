/*
 * Drives a radio track list screen: it shows a Playlist in a RecyclerView, plays tracks through a
 * bound AudioService, handles downloads through a bound AudioCacheService and sets ringtones
 * through SetRingtoneService. onCreate either builds the playlist from resource arrays or asks
 * Radio69020_PlaylistManager to load or expand it. The manager answers with local broadcasts, and
 * PlaylistManagerReceiver uses them to replace the playlist field, sync the service and redraw the
 * list. onStart binds both services and registers three receivers, and onStop undoes all of that.
 * Commands from buttons and menus mostly become startService intents, and track details appear
 * through managed dialogs 2 and 3.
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
 * Acts as its own click listener for the play, pause and stop buttons, and as the adapter's track
 * click and context menu listener, so list rows and control buttons both funnel into playTrackAt
 * and the service intents built here.
 */
public class Radio69020 extends MivorioActivity implements AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener, View.OnClickListener {
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Context menu group ids. onCreateTrackMenu puts the action in the group id and the list
    * position in the item id, and onContextItemSelected reads them back the same way. Groups 1 to
    * 3 also serve as the request type in requestPermissionAndSetRingtone and as the permission
    * request code in onRequestPermissionsResult, so changing their values breaks the switch
    * statements there.
    */
   static final int CONTEXT_MENU_RINGTONE = 1;
   static final int CONTEXT_MENU_NOTIFICATION = 2;
   static final int CONTEXT_MENU_ALARM = 3;
   static final int CONTEXT_MENU_SHARE = 4;
   static final int CONTEXT_MENU_TRACK_INFO = 6;
   /**
    * These download, playback and cache groups are handled in onContextItemSelected;
    * onCreateTrackMenu in this class adds only the track info, ringtone, notification, alarm and
    * share groups.
    */
   static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
   static final int CONTEXT_MENU_DOWNLOAD = 12;
   static final int CONTEXT_MENU_CANCEL = 13;
   static final int CONTEXT_MENU_PLAY_NEXT = 14;
   static final int CONTEXT_MENU_PLAY_NOW = 15;
   static final int CONTEXT_MENU_PAUSE = 16;
   static final int CONTEXT_MENU_STOP = 17;
   static final int CONTEXT_MENU_CLEAR_CACHE = 18;
   static final int CONTEXT_MENU_DELETE = 19;

   /**
    * Keys for the activity-private preferences written by saveListState; refreshList reads back
    * only the list position key, to scroll to the first row that was fully visible.
    */
   private static final String SAVED_PLAYLIST_INDEX = "currentTrack";
   private static final String SAVED_LIST_POSITION = "listIndex";
   private static final String SAVED_PLAYER_STATE = "playerState";
   /**
    * Static, so one checker is shared by every instance of this activity; isParentReachable passes
    * it the activity and the "material" key.
    */
   private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

   /**
    * Track info dialog contents. They are filled by showTrackInfo or the metadata callback in
    * onPrepareDialog, read when dialog 2 is prepared, and written to and restored from the saved
    * instance state so the dialog survives recreation.
    */
   String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   /**
    * Decides in onCreateOptionsMenu whether the refresh item is kept; set when the playlist is
    * expandable and saved across recreation.
    */
   private boolean needRefreshAction;
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when no title view exists so it can be saved and
    * restored; the Stopped and now-playing handlers compare it with the no_track string to decide
    * whether to blank the title.
    */
   private String statusText;
   /**
    * Set from the binder's service reference in onServiceConnected and cleared in onDestroy; it
    * stays null until the first connection, so command paths check it before building service
    * intents.
    */
   private AudioService audioService;

   /**
    * The three receivers are non-null only between their registration in onStart and
    * unregistration in onStop; the null checks stop a second registration of the same kind.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Created once each time the cache service connects and cancelled in onStop, so at most one
    * sync pass per connection is tracked here.
    */
   private CacheSyncTask cacheTask;
   /**
    * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads its
    * scroll position.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the description in the track info dialog; saved while the dialog shows,
    * reset to 0 for new info and reapplied when the dialog is prepared.
    */
   int trackInfoScrollY;


   String trackInfoTitle;


   /**
    * Track whose details are being fetched while progress dialog 3 is up. It is saved as a
    * parcelable so the fetch can restart after recreation, and cleared when a result arrives or
    * the progress dialog is cancelled; the stream listener shows nothing once it is null.
    */
   AudioItem pendingTrack;
   /**
    * The running info fetch; cancelled and cleared when the progress dialog is cancelled and in
    * onDestroy.
    */
   TrackInfoTask2 trackInfoTask;
   /**
    * Last stream URL whose info fetch ended with an HTTP or bad-HTML error. isNewBadHtml compares
    * against it so that URL skips a new fetch and shows empty stream info instead; it is saved
    * under "LastBad7Html" and restored in onCreate.
    */
   volatile String lastBadHtml;

   /**
    * True when the track types and files allow expansion; then the playlist comes from the manager
    * service, onStop saves it and onRestart reloads or re-expands it.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first track is played once both the playlist and the service are present;
    * onServiceConnected or refreshList, whichever sees both first, clears it.
    */
   private boolean autoPlayFirst;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Null until onCreateOptionsMenu keeps the refresh item; while null, startRefreshSpinner only
    * records the request in startProgressWhenReady.
    */
   private MenuItem refreshMenuItem;
   /**
    * Set when a refresh spinner was requested before the menu existed; onCreateOptionsMenu starts
    * the spinner and clears the flag, and it is saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * True while the track info dialog is meant to be visible; cleared by the dialog's OK button
    * and cancel, and saved so onCreate forces a fresh playlist load while it is up.
    */
   boolean showingTrackInfo;
   /**
    * The activity's playlist. It is replaced by the service's instance when both describe the same
    * playlist, or by the manager's current playlist after a load or expansion.
    */
   private Playlist playlist;
   private TrackInfoTask playlistLoader;
   /**
    * Looked up only in the Stopped state handler and cleared in onStop; while null, the progress
    * loop and position broadcasts update just the time text.
    */
   private SeekBar seekBar;
   private TextView timeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * Refreshed from PodcastPreferences each onStart.
    */
   private PlayerType streamMode = PlayerType.STREAM;
   /**
    * Reused so a new message replaces the text of the toast already shown instead of stacking
    * another one.
    */
   private Toast toast;
   /**
    * Text and icon tint for the control bar; applyToolbarColors replaces both from the theme or
    * the toolbar swatch.
    */
   private int toolbarTextColor = 0xdfffffff;
   private int tintColor = 0xdfffffff;
   /**
    * audioBound is set by the connection callback and bindRequested by the bind call, so onStart
    * does not bind twice while a connection is pending and onStop unbinds if either is set.
    */
   private boolean audioBound;
   private boolean bindRequested;
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   /**
    * showShareIcon controls the share action in the options menu, shareEnabled the share entry in
    * the track context menu.
    */
   private boolean shareEnabled = true;
   private boolean showShareIcon = true;
   /**
    * Toggled on each blinker tick to flash the time text while playback is paused.
    */
   private boolean timeVisible;
   /**
    * Created with the activity, so it posts onto the main thread; the info fetch callbacks use it
    * to touch dialogs and fields there.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation recorded in onCreate.
    */
   private int displayRotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent.
    * onServiceConnected or refreshList plays it, whichever has both playlist and service first,
    * and then resets it to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * On connection, the service is stored, the now-playing area refreshed, and the local and
    * service playlists reconciled: the service's copy wins when both are the same playlist with
    * tracks, otherwise the local one is handed over. Any pending autoplay then runs.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceRef.get();
         audioBound = true;
         updateNowPlaying();

         // onStop stops the blinker, so a paused playback of this playlist restarts the flashing
         // time here after rebinding.
         if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
               if (blinker != null) {
                  blinker.start();
               }
            }
         }

         if (playlist != null && audioService != null) {
            // If there's an existing playlist in the service, compare it to ours
            Playlist currentPlaylist = audioService.getPlaylist();
            // A null or empty service playlist counts as no playlist, so ours replaces it in the
            // else branch.
            if (currentPlaylist != null && currentPlaylist.size() != 0) {
               if (playlist.isSamePlaylist(currentPlaylist)) {
                  // Use the service's playlist
                  playlist = currentPlaylist;
                  // The same player type value 3 is sent as the PLAYER_TYPE extra when binding in
                  // onStart and when playing from onClick; auto play is switched off whenever this
                  // screen takes over the service playlist.
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  // The adapter is pointed at the service's instance so rows reflect the index and
                  // state the service updates.
                  final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(currentPlaylist);
                  }
               }
            }
            else {
               // Hand our playlist to the service
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }

            // Autoplay runs here only when the playlist already exists at connection time; if it
            // arrives later, refreshList consumes the same flags. An explicit track wins over
            // autoPlayFirst, and both are cleared so the track plays only once.
            if (autoPlayTrack >= 0) {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
               // Play first track in playlist
               playTrackAt(0);
               autoPlayFirst = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         audioBound = false;
      }
   };

   /**
    * Connecting to the cache service loads its stored state and then starts a CacheSyncTask that
    * reconciles this playlist's cache entries; a disconnect clears the bound flag.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         cacheService = (AudioCacheService) binder.serviceRef.get();
         cacheBound = true;

         // Initialise the cache
         cacheService.setCurrentFile("audio_cache.dat");
         // Setting the current file comes first and the load request second; the sync task is
         // started after both because it reads the service's cache entries.
         cacheService.requestLoad("Radio69020_cache.dat");
         cacheTask = new CacheSyncTask();
         cacheTask.activity = Radio69020.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         playlistLoader = null;
      }
   };
   private AudioCacheService cacheService;
   private boolean cacheBound;



   /**
    * Each tick flips the time text between visible and invisible. It starts on Paused and stops on
    * Playing, Preparing, Stopped and in onStop, where the time text is also made visible again so
    * it is not left hidden.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (timeView != null) {
            timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
            timeVisible = !timeVisible;
         }
      }
   });

   /**
    * Updates position and time, then reposts itself after 1000 ms only while the service reports
    * playing, so the loop ends on its own at pause or stop. A position of -1 is shown as "0:00".
    * The repost goes to the seek bar when one was found, otherwise to the time view.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();

               if (position != -1) {
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
            else {
               int position = audioService.getPosition();

               if (position != -1) {
                  setTimeText(TimeFormatter.format(position));
               }
               else {
                  setTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  timeView.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };

   @Override
   protected boolean isParentReachable() {
      // Uses the shared static checker with the "material" key.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public void onTrackClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored before anything plays.
      if (position < 0) return;

      playTrackAt(position);

      final String eventName = getEventName();
      final String eventLabel = getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio69020");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Yields "radio_event".
    */
   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public void onCreateTrackMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && hasCellularService()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Records the request type and track first, because the rationale dialog, the system permission
    * prompt and onRequestPermissionsResult all finish the job from these fields. The request type
    * doubles as the permission request code: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3
    * to TYPE_ALARM. If storage write is already granted the ringtone is set at once and the
    * pending pair is cleared.
    */
   private void requestPermissionAndSetRingtone(final int requestType, final int position) {
      pendingPermissionRequest = requestType;
      pendingPermissionTrack = position;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user, then request the permission if accepted
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int result) {
                        // The negative button, and any other result, falls through to clearing the
                        // pending pair so a later permission result cannot act on a stale track.
                        switch (result) {
                           case DialogInterface.BUTTON_POSITIVE:
                              // pendingPermissionRequest is the value stored above, so the
                              // permission callback receives the same 1, 2 or 3 code.
                              ActivityCompat.requestPermissions(Radio69020.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                              break;

                           default:
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingPermissionRequest = -1;
                              pendingPermissionTrack = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                     }
                  });
         }
         else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestType);
         }
      }
      else {
         // Permission is already granted
         switch (requestType) {
            case 1:
               startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;
          
            case 2:
               startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
          
            case 3:
               startSetRingtone(position, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingPermissionRequest = -1;
         pendingPermissionTrack = -1;
      }
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
            if (canWriteSettings()) {
               if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                  requestPermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionTrack);
               }
            }
            else {
               pendingPermissionRequest = -1;
               pendingPermissionTrack = -1;
            }
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio69020_activity_title);
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   public void onClick(View v) {
      if (v != null) {
         switch (v.getId()) {
            case R.id.play:
               if (audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;

                  Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                  startService(intent);

                  final String eventName = getEventName();
                  final String eventLabel = getActivityTitleForAnalytics();
                  Analytics.trackEvent("Radio", "Play", "Radio69020");
               }
               break;

            case R.id.pause:
               if (audioService != null) {
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;

            case R.id.stop:
               if (audioService != null) {
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;

            case R.id.prev:
               // When the service is playing this playlist, previous and next are forwarded to it;
               // otherwise only the local current index moves and the list is redrawn, so the
               // choice is picked up by the next play.
               if (isPlayingThisPlaylist()) {
                  Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               else {
                  if (playlist != null) {
                     playlist.previous();
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
                  else {
                     Toast.makeText(Radio69020.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;

            case R.id.next:
               if (isPlayingThisPlaylist()) {
                  Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               else {
                  if (playlist != null) {
                     playlist.advance(Playlist.AdvanceReason.MANUAL);
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
                  else {
                     Toast.makeText(Radio69020.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;

            case R.id.indicator_shuffle:
               // The toggle reads the stored mode through getPlaylistMode, so the preference, not
               // the playlist field, decides the current state.
               if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               }
               else {
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
               break;

            case R.id.indicator_repeat:
               // A null playlist or null mode counts as OFF, and each click moves one step round
               // OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example ONE_TRACK becomes
               // ALL_TRACKS with the repeating_all_songs toast.
               Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
               switch (repeatMode) {
                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;

                  case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;

                  case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;

                  default:
                     break;
               }
               break;
         }
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case 2:
            // Track info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            final Dialog dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            return dialog;

         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog aborts the fetch, drops the pending track and removes
            // dialog 3, so the next showDialog(3) builds it again and restarts preparation;
            // nothing happens when no task is recorded.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrack = null;
                     removeDialog(3);
                  }
               }
            });
            return progressDialog;
      }
      return super.onCreateDialog(id);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (showShareIcon) {
         MenuItem shareIcon = menu.findItem(R.id.share);
         if (shareIcon != null) {
            shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareIcon != null) {
               shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareIcon.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefreshSpinner();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean consumed;
      switch (item.getItemId()) {
        
         // Display the correct repeat mode
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               consumed = true;
            }
            else {
               consumed = false;
            }
            break;
        
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               consumed = true;
            }
            else {
               consumed = false;
            }
            break;
        
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               consumed = true;
            }
            else {
               consumed = false;
            }
            break;
        
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
        
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;

         case R.id.goto_current_track:
            Toast.makeText(Radio69020.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;

         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            consumed = true;
            break;

         case R.id.share: {
            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder, and appends the item's URI when it is remote. Without a track in the
            // service it uses the local playlist's current item, and as a last resort the
            // application name in the listening_to format.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, title);
               }
               AudioItem item2 = audioService.getCurrentItem();
               if (item2 != null) {
                  if (item2.isRemote()) {
                     if (text.length() > 0) {
                        text = text + " ";
                     }
                     text = text + item2.uri;
                  }
               }
            }
            else if (playlist != null) {
               int idx = playlist.getCurrentIndex();
               if (idx != -1) {
                  AudioItem selected = playlist.getCurrentItem();
                  text = getListeningText(selected);
               }
            }

            if (text.length() == 0) {
               String appName = AppInfo.getAppName(this, appNameResId);

               text = getString(R.string.listening_to, appName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            consumed = true;
            break;
         }

         case R.id.refresh:
            // The list position is saved first, because the expansion replaces the playlist and
            // refreshList later scrolls back to the saved row; expandPlaylist also starts the
            // refresh spinner.
            saveListState();
            expandPlaylist();
            final String eventName = getEventName();
            final String eventLabel = getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio69020");
            Analytics.trackEvent("Radio", "Refresh", null);
            consumed = true;
            break;

         default:
            consumed = false;
      }

      if (consumed) {
         return true;
      }
      if (super.onOptionsItemSelected(item)) {
         return true;
      }
      return false;
   }

   /**
    * Builds the share line. For example, title "Song", artist "A", no album and year "1999" give
    * "Song (A, 1999)", followed by a space and the URL if that URL may be shared. With no title,
    * only the URL is used. With a null item, or nothing to show, the result is empty.
    */
   private String getListeningText(AudioItem selected) {
      // Compute artist / album / year text
      String extraText = "";
      if (selected != null) {
         if (selected.title != null && selected.title.length() > 0) {
            extraText = selected.title;

            // Assemble artist, album and year fields
            String artist = selected.artist;
            String album = selected.album;
            String year = selected.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Only present fields go inside the brackets, joined by ", "; for example, with no
            // artist, album "B" and year "2001", the title "T" becomes "T (B, 2001)".
            if (hasArtist || hasAlbum || hasYear) {
               extraText += " (";
               if (hasArtist) {
                  extraText += artist;
                  if (hasAlbum) {
                     extraText += ", " + album;
                     if (hasYear) {
                        extraText += ", " + year;
                     }
                  }
                  else if (hasYear) {
                     extraText += ", " + year;
                  }
               }
               else if (hasAlbum) {
                  extraText += album;
                  if (hasYear) {
                     extraText += ", " + year;
                  }
               }
               else if (hasYear) {
                  extraText += year;
               }
               extraText += ")";
            }

            if (selected.isRemote()) {
               if (extraText.length() > 0) {
                  extraText += " ";
               }
               extraText += selected.uri;
            }
         }
         else if (selected.uri != null && selected.uri.length() > 0) {
            extraText = selected.uri;
         }
      }
      // Empty text stays empty so the callers can substitute the application name themselves.
      return extraText.length() > 0 ? getString(R.string.listening_to, extraText) : "";
   }

   @Override
   protected void onPause() {
      super.onPause();
      saveListState();
      retainingInstance = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Save current track state
      if (pendingTrack != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrack);
      }

      outState.putString("LastBad7Html", lastBadHtml);

      // Save Track Info dialog
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               trackInfoScrollY = scrollView.getScrollY();
               outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      // The audio service is bound only if neither a connection nor a pending bind exists. For the
      // cache service the bound flag takes bindService's return value, so a failed bind leaves it
      // false and onStop will not try to unbind.
      streamMode = PodcastPreferences.getPlayerType(this);
      if (!audioBound && !bindRequested) {
         bindRequested = true;
         Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
         bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
         cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         // All receivers go through the LocalBroadcastManager from onCreate, so they only hear
         // broadcasts sent inside this process; the null checks avoid registering a receiver
         // twice.
         IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
     

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
     
      // Without a connected service this does nothing; onServiceConnected repeats the update once
      // the binding completes.
      updateNowPlaying();
   }

   @Override
   protected void onStop() {
      super.onStop();
      if (playlistExpandable) {
         if (!Radio69020_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (audioBound || bindRequested) {
         unbindService(audioConnection);
         audioBound = false;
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
     
      // Clearing the title view makes updateNowPlaying set the title again after the next start,
      // because it only writes the title while this reference is null; the seek bar is looked up
      // again later too.
      titleView = null;
      seekBar = null;
      if (timeView != null) {
         timeView.removeCallbacks(progressRunnable);
      }

      // The progress loop, refresh spinner and blinker are stopped, and the time text is left
      // visible.
      stopRefreshSpinner();
      // onServiceConnected starts the blink again while paused.
      if (blinker != null) {
         blinker.stop();
      }
      if (timeView != null) {
         timeView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int listIndex = item.getItemId();
      if (listIndex != -1) {
         switch (item.getGroupId()) {


            case CONTEXT_MENU_RINGTONE:
            case CONTEXT_MENU_NOTIFICATION:
            case CONTEXT_MENU_ALARM:
               // The enabled flags are checked again against the chosen group before any
               // permission work starts.
               if (ringtoneEnabled && item.getGroupId() == CONTEXT_MENU_RINGTONE || notificationEnabled && item.getGroupId() == CONTEXT_MENU_NOTIFICATION || alarmEnabled && item.getGroupId() == CONTEXT_MENU_ALARM) {
                  // The write-settings permission is checked first; when it is missing,
                  // requestWriteSettingsAndSet asks for it and onActivityResult later re-enters
                  // the storage permission step.
                  if (canWriteSettings()) {
                     requestPermissionAndSetRingtone(item.getGroupId(), listIndex);
                     return true;
                  }
                  else {
                     requestWriteSettingsAndSet(item.getGroupId(), listIndex);
                     return true;
                  }
               }
               break;

            case CONTEXT_MENU_SHARE:
               if (shareEnabled) {
                  Intent intent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(listIndex);
                     if (audioItem != null) {
                        String text = getListeningText(audioItem);
                        if (text.length() == 0) {
                           String appName = AppInfo.getAppName(this, appNameResId);

                           text = getString(R.string.listening_to, appName);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null) {
                     startActivity(intent);
                     return true;
                  }
               }
               break;

            case CONTEXT_MENU_TRACK_INFO:
               // Only records the track and shows progress dialog 3; preparing that dialog is what
               // starts the actual info fetch.
               if (playlist != null) {
                  AudioItem track = playlist.getItem(listIndex);
                  if (track != null) {
                     boolean isStream = track.type.isLiveStream();
                     pendingTrack = track;
                     showDialog(3);
                  }
               }
               break;

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
               if (playlist != null) {
                  AudioItem selected = playlist.getItem(listIndex);
                  // Only non-live, downloadable items qualify. A play intent for this track,
                  // carrying the playlist id, the manager's action prefix, the title and a
                  // PendingIntent that loads the saved playlist, is wrapped in a PendingIntent
                  // that the cache service can fire once the download finishes.
                  if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                     // Unique request code for the autoplay intent
                     int id = IdGenerator.next();

                     // Set up state for pending intent
                     Playlist currentPlaylist = playlist;
                     String trackTitle = selected.title;
                     Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", listIndex);
                     playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                     if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                     }
                     playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio69020_PlaylistManager.getActionPrefix());
                     if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", trackTitle);
                     }

                     // Add playlist load intent
                     Intent loadIntent = Radio69020_PlaylistManager.createLoadIntent(this, "Radio69020_playlist.json");
                     // Each PendingIntent gets its own IdGenerator request code, so intents that
                     // differ only in extras are not merged into one PendingIntent.
                     PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                           loadIntent, 0);
                     playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                     // PendingIntent for on-cached autoplay
                     pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                     // When the cache service is bound it is called directly; otherwise an
                     // AudioCache DOWNLOAD intent with the URI, autoplay flag and the same
                     // PendingIntent starts it.
                     if (pendingIntent != null) {
                        // Call the AudioCacheService inline
                        if (cacheService != null) {
                           cacheService.download(selected.uri, false, true, pendingIntent);
                        }
                        else {
                           // Start the AudioCacheService intent to download, then autoplay when ready
                           Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
                                 getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selected.uri);
                           intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                           intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingIntent);
                           startService(intent);
                        }

                        final String eventName = getEventName();
                        final String eventLabel = getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio69020");
                     }
                     else {
                        Toast.makeText(Radio69020.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }

                     return true;
                  }
               }
               break;

            case CONTEXT_MENU_DOWNLOAD:
               if (playlist != null) {
                  AudioItem selected = playlist.getItem(listIndex);
                  if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                     // Queues the download on the bound cache service, or starts the service with
                     // a DOWNLOAD intent without autoplay when it is not bound.
                     if (cacheService != null) {
                        cacheService.queueDownload(selected.uri);
                     }
                     else {
                        // Start the AudioCacheService intent to download
                        Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                     return true;
                  }
               }
               break;

            case CONTEXT_MENU_CANCEL:
               // Cancelling needs a bound cache service; unlike download and delete, there is no
               // intent fallback.
               if (playlist != null && cacheService != null) {
                  AudioItem selected = playlist.getItem(listIndex);
                  if (selected != null) {
                     cacheService.cancelDownload(selected.uri);
                     return true;
                  }
               }
               break;

            case CONTEXT_MENU_PLAY_NEXT:
            case CONTEXT_MENU_PLAY_NOW: {
               // Both play next and play now start the chosen track at once.
               playTrackAt(listIndex);
               final String eventName = getEventName();
               final String eventLabel = getActivityTitleForAnalytics();
               Analytics.trackEvent("Radio", "Play", "Radio69020");
               return true;
            }

            case CONTEXT_MENU_PAUSE:
               if (audioService != null && playlist != null) {
                  // Pause and stop act only when this list is the service's playlist and the row
                  // is its current track; other rows break out of the switch.
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                     // Only acts on the track that is currently playing
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                     return true;
                  }
               }
               break;

            case CONTEXT_MENU_STOP:
               if (audioService != null && playlist != null) {
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                     // Only acts on the track that is currently playing
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                     return true;
                  }
               }
               break;

            case CONTEXT_MENU_CLEAR_CACHE:
               // If the row is the service's current track of this playlist, the player is
               // released before the cache progress is reset to 0. For any other row the reset
               // still needs a bound cache service. The list is redrawn so the row shows the
               // cleared state.
               if (audioService != null && playlist != null) {
                  boolean currentIsCached = false;
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                     currentIsCached = true;

                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     audioService.releasePlayer();
                  }

                  boolean shouldRecreate = false;
                  if (currentIsCached) {
                     shouldRecreate = true;

                     if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(listIndex), 0);
                     }
                  }
                  else if (cacheService != null) {
                     shouldRecreate = true;
                     cacheService.setProgress(playlist.getUri(listIndex), 0);
                  }

                  if (shouldRecreate) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                     }
                  }
               }
               break;

            case CONTEXT_MENU_DELETE:
               if (playlist != null) {
                  AudioItem selected = playlist.getItem(listIndex);
                  if (selected != null) {
                     // Deletes the cached copy through the bound cache service, or through an
                     // AudioCache DELETE intent carrying the URI when it is not bound.
                     if (cacheService != null) {
                        cacheService.deleteCached(selected.uri);
                        return true;
                     }
                     else {
                        // Ask the AudioCacheService to delete the cached file
                        Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selected.uri);
                        startService(intent);
                        return true;
                     }
                  }
               }
               break;

            default:
               return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   private void savePlaylist() {
      // Hand the playlist to the manager service to save
      Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.action.SAVE", null, this, Radio69020_PlaylistManager.class);
      // The manager receives only the file name in the intent; the playlist itself is handed over
      // through its static current playlist, which must be set before the service starts.
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69020_playlist.json");
      Radio69020_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void updateNowPlaying() {
      // Works only when the service plays this playlist. The title is set just when titleView is
      // null, so playTrackAt and onStop clear that reference to force a refresh. Any queued
      // progress update is removed before a new one is posted, so only one update loop runs.
      if (audioService != null && isPlayingThisPlaylist()) {
         if (audioService.hasTrack()) {
            if (titleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();

            if (position != -1) {
               setTimeText(TimeFormatter.format(position));
            }
            else {
               setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
               if (timeView != null) {
                  timeView.removeCallbacks(progressRunnable);
                  timeView.postDelayed(progressRunnable, 1000);
               }
            }
         }
         else {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   private boolean isPlayingThisPlaylist() {
      // Identity is decided by Playlist.isSamePlaylist, so a playlist reloaded by the manager can
      // still count as the one the service plays.
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private void startPlaylistLoad(final long maxAgeMillis) {
      // The manager loads the saved playlist file; onCreate passes 0 as the maximum age when track
      // info is being restored, and PLAYLIST_PREFS_MAX_AGE otherwise. The result arrives as a
      // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
      Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.action.LOAD", null, Radio69020.this, Radio69020_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69020_playlist.json");
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   private void playTrackAt(int index) {
      // The local index moves first so the adapter and service agree on the current track. The
      // item is read from the adapter, so nothing plays without one, and nothing is sent without a
      // connected service. If the service is not bound, the play intent is reused to bind it.
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
      if (audioItem != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so updateNowPlaying, here or after the new binding, rewrites the title for
            // the new track.
            titleView = null;
            if (!audioBound) {
               bindRequested = true;
               bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
               updateNowPlaying();
            }
         }
      }
   }

   /**
    * -1 until onCreate resolves the application name resource, used for the share text fallback.
    */
   int appNameResId = -1;

   private void updatePlayPauseButtons(boolean playing) {
      // Play is hidden and pause shown only when the service is playing and it is this playlist;
      // otherwise play shows and pause hides. Buttons are looked up lazily.
      boolean isPlayingThis = playing && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlayingThis) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlayingThis) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private String getRingtoneTypeName(int type) {
      // Callers pass only the three RingtoneManager types, so the exception marks any other value
      // as a caller error.
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
   }

   private void startSetRingtone(int index, int ringtoneType) {
      // Checks run in order: external storage mounted, playlist present, index valid, item not a
      // live stream, and a phone radio when the type is ringtone; each failure shows its own
      // toast. On success the item, folder and type go to SetRingtoneService, whose result comes
      // back as RINGTONE_SET or ERROR broadcasts.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
               audioItem = playlist.getItem(index);
            }

            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                  Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                  return;
               }

               if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // Pass the audio item to the ringtone service for processing
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", audioItem);
               intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
         Toast.makeText(this, text, Toast.LENGTH_LONG).show();
      }
   }

   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      // The mode goes to the service, the local playlist and the REPEAT_MODE preference. A loaded
      // or expanded playlist is set back to OFF by PlaylistManagerReceiver, and expandPlaylist
      // builds with OFF too.
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      // Save the changed mode
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
      // Both the local playlist and the service's playlist get the mode, since they can be
      // different instances. The PLAYLIST_MODE preference written here is what getPlaylistMode
      // reads first.
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }

      Playlist currentPlaylist = null;
      if (audioService != null) {
         currentPlaylist = audioService.getPlaylist();
      }
      if (currentPlaylist != null) {
         currentPlaylist.shuffleMode = mode;
      }

      // Save the changed mode
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   private void setTrackTitle(String text) {
      // The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
      statusText = text;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(text);
      }
   }

   private void setTimeText(String text) {
      if (timeView == null) {
         timeView = (TextView) findViewById(R.id.time_current);
      }
      if (timeView != null) {
         timeView.setText(text);
      }
   }

   private SharedPreferences getPrefs() {
      // A named preference file shared with any code using the same name, unlike getPreferences in
      // saveListState and refreshList, which is private to this activity.
      return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
   }

   private boolean hasCellularService() {
      // A missing TelephonyManager is treated as having service; only PHONE_TYPE_NONE, as on
      // devices without a phone radio, returns false.
      TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private Playlist.ShuffleMode getPlaylistMode() {
      // The stored preference wins; otherwise the local playlist, then the service, then
      // SEQUENTIAL. Enum valueOf throws IllegalArgumentException for a stored name that matches no
      // mode.
      String stored = getPrefs().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            mode = audioService.getShuffleMode();
         }
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   private void refreshList() {
      // The adapter is created once and later only given the new playlist; the saved scroll
      // position is restored each time. Pending autoplay runs only if the service is stopped, or
      // paused on a different playlist; for example, paused on this same playlist leaves playback
      // alone but still clears the autoplay flags.
      if (recyclerView == null) return;

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69020));
      }
      else {
         final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt(SAVED_LIST_POSITION, 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean isSame = playlist.isSamePlaylist(currentPlaylist);
            if (audioService.isStopped() || audioService.isPaused() && !isSame) {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayFirst = false;
         }
         else if (autoPlayFirst) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean isSame = playlist.isSamePlaylist(currentPlaylist);
            if (audioService.isStopped() || audioService.isPaused() && !isSame) {
               playTrackAt(0);
            }
            autoPlayFirst = false;
         }
      }
   }

   private void saveListState() {
      if (layoutManager != null) {
         // -1 means no row is fully visible, so 0 is stored and the list reopens at the top.
         int first = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (first == -1) {
            first = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(SAVED_LIST_POSITION, first);
               if (playlist != null) {
                  editor.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
                  editor.putInt(SAVED_PLAYLIST_INDEX, playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private void expandPlaylist() {
      // Builds a playlist with path, id, stored shuffle mode and repeat OFF, hands it to the
      // manager through its static current playlist, and asks the manager to expand it from the
      // four resource arrays and save the result. The spinner runs until PLAYLIST_EXPANDED or an
      // ERROR_EXPANDING status arrives.
      Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio69020_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.path = "Radio69020/radio_playlist_378077_396765_69020";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      // The class name is used as the playlist id here and in onCreate, so both build paths
      // produce the same id.
      builder.id = getClass().getName();
      Playlist currentPlaylist = builder.build();
      Radio69020_PlaylistManager.setCurrentPlaylist(currentPlaylist);

      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69020_track_files);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69020_track_titles);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69020_track_descriptions);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69020_track_types);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69020_playlist.json");
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshSpinner();
   }

   // Brings the service's playlist in line with a newly loaded one, keeping the playing track
   private void syncServicePlaylist(Playlist newPlaylist) {
      // When the service's playlist already matches the activity's, only the playback state is
      // copied and the new list handed over. Otherwise nothing changes unless the new list is the
      // same playlist as the service's, and then the current index is carried across.
      if (audioService != null && newPlaylist != null) {
         Playlist playingPlaylist = audioService.getPlaylist();
         if (playingPlaylist != null) {
            Playlist.prepare();
            if (!playingPlaylist.matches(playlist)) {
               if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's index is kept when its item equals the service's current item;
               // otherwise the current item is searched in the new list, first as an item, then by
               // URI. For example, a track at index 4 in the old list that now sits at 2 moves the
               // new list to index 2.
               int playerIndex = playingPlaylist.getCurrentIndex();
               if (playerIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(playerIndex), audioService.getCurrentItem())) {
                  AudioItem currentTrack = audioService.getCurrentItem();
                  if (currentTrack != null) {
                     playerIndex = newPlaylist.indexOf(currentTrack);
                     if (playerIndex == -1) {
                        // Fall back to matching by URL
                        playerIndex = newPlaylist.indexOfUri(currentTrack.uri);
                     }
                  }
                  else {
                     playerIndex = -1;
                  }
               }

               // An index of -1 or beyond the new list leaves its current index unchanged.
               if (newPlaylist.isValidIndex(playerIndex)) {
                  // Move to the index we were playing
                  newPlaylist.setCurrentIndex(playerIndex);
               }
            }

            // Use same state as what is playing now
            newPlaylist.playbackState = audioService.getPlaybackState();
         }

         // A service without a playlist also gets the new one here.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   private boolean cachedFileExists(String fileName) {
      // False without a bound cache service or file name; otherwise checks the path the cache
      // service gives for the name on disk.
      return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachedPath(fileName)).exists();
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * LOADED adopts the manager's playlist, sets repeat OFF and the stored shuffle mode, syncs
       * the service, redraws, saves and refreshes the now-playing area. NOT_LOADED falls back to
       * expanding. EXPANDED adopts the playlist the same way without saving, then stops the
       * spinner. ERROR stops the spinner only for expansion errors.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced: true when the service has no
            // playlist or holds the same playlist as the old local one, false with no service.
            boolean isPlaying = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;
           
            {
               // Apply shuffle / repeat mode
               Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
               Playlist.ShuffleMode shuffleMode = getPlaylistMode();

               Playlist loadedPlaylist = Radio69020_PlaylistManager.getCurrentPlaylist();
               if (loadedPlaylist != null) {
                  playlist = loadedPlaylist;
                  playlist.repeatMode = mode;
                  playlist.shuffleMode = shuffleMode;

                  syncServicePlaylist(playlist);

                  refreshList();
                  // The freshly loaded playlist is written back through the manager right after
                  // the list is redrawn.
                  savePlaylist();

                  if (isPlaying) {
                     // Update the player to use the new playlist, instead of current
                     audioService.setPlaylist(playlist);
                     audioService.playerType = 3;
                  }
                 
                  updateNowPlaying();

                  if (audioService != null && isPlayingThisPlaylist()) {
                     if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                           blinker.start();
                        }
                     }
                  }
               }
            }
         }
         else if ("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         }
         else if ("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean isPlaying = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;
           
           
            {
               // Apply shuffle / repeat mode
               Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
               Playlist.ShuffleMode shuffleMode = getPlaylistMode();

               Playlist loadedPlaylist = Radio69020_PlaylistManager.getCurrentPlaylist();
               if (loadedPlaylist != null) {
                  playlist = loadedPlaylist;
                  playlist.repeatMode = mode;
                  playlist.shuffleMode = shuffleMode;

                  syncServicePlaylist(playlist);

                  refreshList();

                  if (isPlaying) {
                     // Update the player to use the new playlist, instead of current
                     audioService.setPlaylist(playlist);
                     audioService.playerType = 3;
                  }
                 
               }
            }

            // The spinner stops even when the manager supplied no playlist.
            stopRefreshSpinner();
         }
         else if ("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.mivorio.dev396765.app378077.Radio69020.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
            if (status != null) {
               // The STATUS extra must name a PlaylistStatus constant, since valueOf throws for
               // unknown names.
               PlaylistStatus value = PlaylistStatus.valueOf(status);
               switch (value) {
                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     break;


                  case ERROR_LOADING:
                  case ERROR_SAVING:
                     break;
               }
            }
         }
      }
   }

   private void startRefreshSpinner() {
      // Expands the refresh item's action view when the menu exists; otherwise the request is
      // remembered so onCreateOptionsMenu can start it later.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else {
         startProgressWhenReady = true;
      }
   }

   private void stopRefreshSpinner() {
      // The flag is cleared in either case so a later menu creation does not restart a spinner
      // that was already stopped.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int statusBarColor) {
      // -1 means no swatch, and the control bar keeps its background; the status bar color is
      // applied either way.
      if (swatchColor != -1) {
         toolbarColor = swatchColor;
         LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (controlLayout != null) {
            controlLayout.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColors(statusBarColor);
   }

   private void applyToolbarColors(int statusBarColor) {
      // With no status bar color the theme's primary color is used, otherwise the given color. The
      // tint becomes the theme's accent color with the text color as the fallback argument. Play,
      // pause and stop icons get a SRC_IN color filter and the title and time text the text color.
      if (statusBarColor == -1) {
         int themeResID = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (themeResID != 0) {
            statusBarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResID));
            toolbarTextColor = statusBarColor;
         }
      }
      else {
         toolbarTextColor = statusBarColor;
      }

      tintColor = toolbarTextColor;
      int themeResID = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeResID != 0) {
         tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResID), toolbarTextColor);
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(toolbarTextColor);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(toolbarTextColor);
      }

      imageView = (ImageView) findViewById(R.id.stop);
      if (imageView != null) {
         imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }
   }

   private void showTrackInfo(final AudioItem track, final TrackMetadata2 streamInfo) {
      // Task and pending track are cleared at once, so the stream listener ignores any later
      // result. Dialog work is posted to the handler because this runs from the fetch callback.
      // The progress dialog is removed before the info dialog is shown, with artist, album and
      // year left empty for streams.
      trackInfoTask = null;
      pendingTrack = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);

               String shoutcastInfo = "";
               // The empty-info check is by reference against the shared instance that
               // getEmptyStreamInfo returns; for that instance or null, only the track title is
               // shown.
               if (streamInfo != null && streamInfo != TrackMetadata2.getEmptyStreamInfo()) {
                  // A non-empty song title goes under the track title after one blank line; the
                  // stream status, listener counts, peak, maximum and bitrate follow, one per
                  // line.
                  String sep = System.getProperty("line.separator");
                  if (streamInfo.getSongTitle().length() > 0) {
                     trackInfoTitle = track.title + sep + sep + streamInfo.getSongTitle();
                  }
                  else {
                     trackInfoTitle = track.title;
                  }

                  shoutcastInfo += getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  shoutcastInfo += sep;
                  shoutcastInfo += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                  shoutcastInfo += sep;
                  shoutcastInfo += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                  shoutcastInfo += sep;
                  shoutcastInfo += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                  shoutcastInfo += sep;
                  shoutcastInfo += getString(R.string.metadata_bitrate, streamInfo.bitrate);
               }
               else {
                  trackInfoTitle = track.title;
               }

               trackInfoShoutcast = shoutcastInfo;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = track.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);

               Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(track.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
         });
      }
   }

   private boolean isNewBadHtml(String url) {
      // False for a null URL, so such a stream is shown without a fetch.
      return url != null && !url.equals(lastBadHtml);
   }

   @Override
   protected void onPrepareDialog(int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case 2: {
            if (showingTrackInfo && trackInfoView != null) {
               TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleTextView != null) {
                  titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
               }

               View titleHeading = trackInfoView.findViewById(R.id.artist_heading);
               View titleLine = trackInfoView.findViewById(R.id.artist_line);
               TextView titleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (titleHeading != null) {
                     titleHeading.setVisibility(View.VISIBLE);
                  }
                  if (titleLine != null) {
                     titleLine.setVisibility(View.VISIBLE);
                  }
                  if (titleText != null) {
                     titleText.setText(trackInfoArtist);
                     titleText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (titleHeading != null) {
                     titleHeading.setVisibility(View.GONE);
                  }
                  if (titleLine != null) {
                     titleLine.setVisibility(View.GONE);
                  }
                  if (titleText != null) {
                     titleText.setVisibility(View.GONE);
                  }
               }

               titleHeading = trackInfoView.findViewById(R.id.album_heading);
               titleLine = trackInfoView.findViewById(R.id.album_line);
               titleText = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (titleHeading != null) {
                     titleHeading.setVisibility(View.VISIBLE);
                  }
                  if (titleLine != null) {
                     titleLine.setVisibility(View.VISIBLE);
                  }
                  if (titleText != null) {
                     titleText.setText(trackInfoAlbum);
                     titleText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (titleHeading != null) {
                     titleHeading.setVisibility(View.GONE);
                  }
                  if (titleLine != null) {
                     titleLine.setVisibility(View.GONE);
                  }
                  if (titleText != null) {
                     titleText.setVisibility(View.GONE);
                  }
               }

               titleHeading = trackInfoView.findViewById(R.id.year_heading);
               titleLine = trackInfoView.findViewById(R.id.year_line);
               titleText = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (titleHeading != null) {
                     titleHeading.setVisibility(View.VISIBLE);
                  }
                  if (titleLine != null) {
                     titleLine.setVisibility(View.VISIBLE);
                  }
                  if (titleText != null) {
                     titleText.setText(trackInfoYear);
                     titleText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (titleHeading != null) {
                     titleHeading.setVisibility(View.GONE);
                  }
                  if (titleLine != null) {
                     titleLine.setVisibility(View.GONE);
                  }
                  if (titleText != null) {
                     titleText.setVisibility(View.GONE);
                  }
               }

               titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
               titleText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (titleHeading != null) {
                     titleHeading.setVisibility(View.VISIBLE);
                  }
                  if (titleLine != null) {
                     titleLine.setVisibility(View.VISIBLE);
                  }
                  if (titleText != null) {
                     titleText.setText(trackInfoShoutcast);
                     titleText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (titleHeading != null) {
                     titleHeading.setVisibility(View.GONE);
                  }
                  if (titleLine != null) {
                     titleLine.setVisibility(View.GONE);
                  }
                  if (titleText != null) {
                     titleText.setVisibility(View.GONE);
                  }
               }

               titleHeading = trackInfoView.findViewById(R.id.description_heading);
               titleLine = trackInfoView.findViewById(R.id.description_line);
               titleText = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (titleHeading != null) {
                     titleHeading.setVisibility(View.VISIBLE);
                  }
                  if (titleLine != null) {
                     titleLine.setVisibility(View.VISIBLE);
                  }
                  if (titleText != null) {
                     titleText.setText(trackInfoDescription);
                     titleText.setVisibility(View.VISIBLE);

                     // Set scroll position to last time (or default)
                     View view = trackInfoView.findViewById(R.id.scrollview);
                     if (view != null) {
                        final ScrollView scrollView = (ScrollView) view;
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text; scrolling before layout has no room to scroll into.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if (titleHeading != null) {
                     titleHeading.setVisibility(View.GONE);
                  }
                  if (titleLine != null) {
                     titleLine.setVisibility(View.GONE);
                  }
                  if (titleText != null) {
                     titleText.setVisibility(View.GONE);
                  }
               }
            }
            break;
         }

         case 3: {
            final AudioItem item = pendingTrack;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  // A stream whose URL last failed with an HTTP or bad-HTML error skips the fetch
                  // and shows the empty stream info at once.
                  if (isNewBadHtml(item.uri)) {
                     pendingTrack = item;
                     final StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
                        @Override
                        public void onLoaded(TrackMetadata2 streamInfo) {
                           // A null pendingTrack means the progress dialog was cancelled, so the
                           // result is dropped.
                           if (pendingTrack != null) {
                              showTrackInfo(pendingTrack, streamInfo);
                           }
                        }

                        @Override
                        public void onError(String url, int code) {
                            // Only HTTP and bad-HTML errors record the URL; other error codes
                            // leave lastBadHtml unchanged.
                            if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                lastBadHtml = url;
                            }
                        }
                     };

                     StreamInfoTask shoutcastTask = new StreamInfoTask(listener);
                     trackInfoTask = shoutcastTask;
                     shoutcastTask.execute(item.uri);
                  }
                  else {
                     showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                  }
               }
               else {
                  pendingTrack = item;
                  // Shared by the asset and remote tasks: clears the task and pending track, then
                  // on the main thread replaces the progress dialog with the info dialog. Null
                  // metadata leaves artist, album and year empty.
                  final MetadataCallback listener = new MetadataCallback() {
                     @Override
                     public void onMetadata(final TrackMetadata metadata) {
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(3);

                                 trackInfoTitle = item.title;
                                 trackInfoArtist = metadata != null ? metadata.artist : "";
                                 trackInfoAlbum = metadata != null ? metadata.album : "";
                                 trackInfoYear = metadata != null ? metadata.year : "";
                                 trackInfoShoutcast = "";
                                 trackInfoDescription = item.description;
                                 showingTrackInfo = true;
                                 showDialog(2);
                              }
                           });
                        }
                     }
                  };

                  if (item.isAsset()) {
                     // Read the description from the asset
                     MetadataLoadTask assetTask = new MetadataLoadTask(listener);
                     trackInfoTask = assetTask;
                     try {
                        // The asset path is prefixed with the playlist folder when one is set; for
                        // example folder "radio" and URI "a.mp3" open "radio/a.mp3".
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder == null || "".equals(folder)) {
                           path = item.uri;
                        }
                        else {
                           path = folder + "/" + item.uri;
                        }
                        assetTask.execute(getAssets().openFd(path));
                     }
                     catch (IOException e) {
                        // When the asset cannot be opened, the info dialog still appears with the
                        // title and description and empty metadata, instead of leaving the
                        // progress dialog up.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;

                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(3);

                                 trackInfoTitle = item.title;
                                 trackInfoShoutcast = "";
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                              }
                           });
                        }
                     }
                  }
                  else {
                     // Get the asset from a URL
                     final RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                     trackInfoTask = urlTask;
                     urlTask.execute(item.uri);
                  }
               }
            }
            else {
               // Without a pending track there is nothing to fetch, so the progress dialog is
               // removed and the failure is logged to analytics.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(3);
                     }
                  });
               }

               Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
         }
      }
   }

   private boolean canWriteSettings() {
      // Before API 23 there is no separate write-settings permission, so this returns true.
      boolean permitted = true;
      if (Build.VERSION.SDK_INT >= 23) {
         permitted = Settings.System.canWrite(this);
      }
      return permitted;
   }

   private void requestWriteSettingsAndSet(int requestCode, int itemId) {
      // Records the pending pair, then asks for confirmation before opening the system
      // write-settings screen for this package. The result arrives in onActivityResult under
      // REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which continues the flow; refusing or cancelling
      // clears the pair.
      pendingPermissionRequest = requestCode;
      pendingPermissionTrack = itemId;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int result) {
                  switch (result) {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permIntent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        startActivityForResult(permIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
               }
            });
   }

   private void showConfirmDialog(String text, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
      // The same click listener serves both buttons and tells them apart by the which argument;
      // dismissing the dialog calls the separate cancel listener.
      new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(R.string.ok_button, callback)
            .setNegativeButton(R.string.cancel_button, callback)
            .setOnCancelListener(cancelCallback)
            .create().show();
   }

   private void showToast(String text) {
      // Empty or null text is ignored; the reused toast replaces any message still on screen.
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
    * -1 means no pending request. They are set before any dialog or permission prompt and cleared
    * on every ending path, so a stale track is never used.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionTrack = -1;

   /**
    * Request code for the write-settings screen, checked in onActivityResult.
    */
   static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdHelper.reset();

       

         PlaylistStatus status = Radio69020_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(PLAYLIST_PREFS_MAX_AGE);
         }
       
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio69020_activity_title);

      // The music_controls stub is replaced by the radio controls layout; NO_ID lets the inflated
      // root keep the id from that layout.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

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

      // The recycler view must exist, since later code calls getAdapter on it without a null
      // check.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean showingInfo = false;

      if (appNameResId == -1) {
         appNameResId = AppInfo.getAppNameResId(this);
      }

      if (savedInstanceState != null) {
         // Restore Track Info dialog
         showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = showingInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
         // A fetch that was running counts as showing info, so the playlist load below uses a
         // maximum age of 0.
         if (pendingTrack != null) {
            showingInfo = true;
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

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null) {
         int trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
         autoPlayTrack = trackIndex;
         boolean isNotification = intent.getBooleanExtra("fromNotification", false);
        
      }

      autoPlayFirst = false;

      // When the manager is not already loading or expanding, expandability decides between an
      // asynchronous manager load and an immediate resource build followed by refreshList. When it
      // is busy, the flags are recomputed only on a fresh start, because after recreation they
      // come from the saved state, and the spinner restarts if an expansion is running.
      if (!Radio69020_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio69020_track_types, R.array.Radio69020_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;

            // 0 when track info is being restored, otherwise the 24 hour default.
            long maxAge = showingTrackInfo || showingInfo ? 0 : PLAYLIST_PREFS_MAX_AGE;
            startPlaylistLoad(maxAge);
         }
         else {
            // Playlist is not expandable, build it from resources
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = "Radio69020/radio_playlist_378077_396765_69020";
            builder = builder.fromResources(this, R.array.Radio69020_track_files, R.array.Radio69020_track_titles, R.array.Radio69020_track_descriptions,
                  R.array.Radio69020_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getPlaylistMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.id = this.getClass().getName();

            Playlist currentPlaylist = builder.build();
            playlist = currentPlaylist;
            refreshList();
         }
      }
      else {
         // Playlist already handled by the manager
         if (savedInstanceState == null) {
            needRefreshAction = Playlist.isExpandable(this, R.array.Radio69020_track_types, R.array.Radio69020_track_files);
            playlistExpandable = needRefreshAction;
         }

         if (Radio69020_PlaylistManager.isExpanding(this)) {
            startRefreshSpinner();
         }
      }
     

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load ads
      AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // Starts from theme colors; onToolbarSwatchReady replaces them once a swatch arrives.
      applyToolbarColors(-1);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();

     
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrack = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * 86400000 ms is 24 hours.
    */
   private static final long PLAYLIST_PREFS_MAX_AGE = 86400000L;

   /**
    * Reconciles this playlist's cache entries with files on disk and with the service's playback,
    * off the main thread. The activity field must be set before execute, as the cache connection
    * does. The Boolean result says whether any entry changed, and onPostExecute then redraws the
    * list.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio69020 activity;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean needUpdate = false;
         Playlist list = activity.playlist;
         AudioService currentService = activity.audioService;
         if (list != null && activity.cacheService != null) {
            // Check storage and network state
            String storageState = Environment.getExternalStorageState();
            // Storage counts as readable when mounted or mounted read-only; when it is not, every
            // cached entry is treated as missing.
            boolean isReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                  || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
            boolean downloadAllowed = NetworkState.isDownloadAllowed();

            // Check state of cache items
            if (currentService != null) {
               boolean isPlaying = list.isSamePlaylist(currentService.getPlaylist());
               // When the service plays a different playlist, AudioItem.empty() is compared
               // instead of its current item.
               AudioItem current = isPlaying ? currentService.getCurrentItem() : AudioItem.empty();
               int count = list.size();
               for (int i = 0; i < count && !isCancelled(); ++i) {
                  AudioItem item = list.getItem(i);
                  if (item != null) {
                     String key = item.uri;
                     boolean isCurrent = item.isSameAs(current);

                     if (activity.cacheService.hasItem(key)) {
                        CacheItem entry = activity.cacheService.getCacheItem(key);

                        // An entry flagged cached loses the flag when its file is gone. A
                        // DOWNLOADED entry without the flag is marked cached if its file exists,
                        // or reset to NONE otherwise.
                        if (entry.cached) {
                           boolean isCached = isReadable && activity.cachedFileExists(entry.fileName);
                           if (!isCached) {
                              activity.cacheService.setItemCached(key, false);
                              needUpdate = true;
                           }
                        }
                        else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean isCached = isReadable && activity.cachedFileExists(entry.fileName);

                           if (isCached) {
                              activity.cacheService.setItemCached(key, true);
                           }
                           else {
                              activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                           }
                           needUpdate = true;
                        }

                        CacheItem.CacheState state = entry.state;
                        // Queued downloads are resubmitted when the network allows downloads. A
                        // PLAYING or STREAMING status on a row that is not the service's current
                        // track of this playlist becomes STOPPED.
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                           // Start a queued download
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.cacheService.queueDownload(item.uri);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                              && (!isPlaying || !isCurrent)) {
                           activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                           needUpdate = true;
                        }
                     }

                     // The cached version may be playing in the service now
                     if (isPlaying) {
                        // The current row mirrors the service: STREAMING or PLAYING while playing,
                        // PAUSED while paused.
                        if (isCurrent) {
                           if (currentService.isPlaying()) {
                              if (currentService.isStreaming()) {
                                 activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                              }
                              else {
                                 activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                              }
                              needUpdate = true;
                           }
                           else if (currentService.isPaused()) {
                              activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                              needUpdate = true;
                           }
                        }
                     }
                  }
               }
            }
            else {
               // Without a connected audio service only the disk checks run; playback statuses
               // stay as they are.
               int count = list.size();
               for (int i = 0; i < count && !isCancelled(); ++i) {
                  AudioItem item = list.getItem(i);
                  if (item != null) {
                     String key = item.uri;
                     if (activity.cacheService.hasItem(key)) {
                        CacheItem entry = activity.cacheService.getCacheItem(key);

                        if (entry.cached) {
                           boolean isCached = isReadable && activity.cachedFileExists(entry.fileName);
                           if (!isCached) {
                              activity.cacheService.setItemCached(key, false);
                              needUpdate = true;
                           }
                        }
                        else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean isCached = isReadable && activity.cachedFileExists(entry.fileName);

                           if (isCached) {
                              activity.cacheService.setItemCached(key, true);
                           }
                           else {
                              activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                           }
                           needUpdate = true;
                        }
                     }
                  }
               }
            }
         }
         else if (list != null) {
            AudioCacheService cacheService = activity.cacheService;
         }
         return new Boolean(needUpdate);
      }

      @Override
      protected final void onPostExecute(Object res) {
         Boolean result = (Boolean) res;
         // A cancelled task skips the redraw even if entries changed.
         if (!isCancelled() && result && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Every broadcast is ignored unless the service is playing this playlist, which also covers
       * a null service. STATE_CHANGED updates buttons, blinker, time and title by state and
       * redraws the list. POSITION_CHANGED updates seek bar and time. NOW_PLAYING_TEXT_CHANGED
       * updates the title, and ERROR puts the message in it.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist()) return;
         if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
            String statusString = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
            // The STATE extra must name a PlaybackState constant, since valueOf throws for unknown
            // names.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);
            switch (state) {
               case Playing:
                  updateNowPlaying();
                  updatePlayPauseButtons(true);
                  if (blinker != null && timeView != null) {
                     blinker.stop();
                     timeView.setVisibility(View.VISIBLE);
                  }
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;

               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");

                  updatePlayPauseButtons(false);
                  if (blinker != null && timeView != null) {
                     blinker.stop();
                     timeView.setVisibility(View.VISIBLE);
                  }

                  // On stop the title is blanked unless it already shows the no_track placeholder.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (blinker != null && timeView != null) {
                     blinker.stop();
                     timeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }
         else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int seekPos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPos);
               setTimeText(TimeFormatter.format(seekPos));
               return;
            }

            // Without a seek bar only the time text follows the position; a missing extra counts
            // as 0.
            int seekPos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(seekPos));
         }
         else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
            // Empty text shows the no_track placeholder. Text that arrives while the service is
            // stopped blanks the title instead, unless the title already shows that placeholder.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  text = "";
               }
            }
            setTrackTitle(text);
         }
         else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
            String errorText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
            if (errorText != null) {
               setTrackTitle(errorText);
            }
         }
      }
   }
}
