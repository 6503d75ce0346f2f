/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView and controls playback
 * through a bound AudioService, while a bound AudioCacheService handles downloads. onCreate either
 * builds the playlist from array resources or asks Radio68942_PlaylistManager to load or expand
 * it. The manager's answer comes back as a local broadcast, and PlaylistManagerReceiver installs
 * that playlist and lines it up with the service. onStart binds both services and registers the
 * receivers, and onStop undoes each of these steps. Setting a ringtone passes through a
 * write-settings step and then a storage permission step, with the request carried in
 * pendingRequestCode and pendingPermissionTrack. Track info uses a progress dialog that starts a
 * loader and then an info dialog that shows the fields the loader filled in.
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

/**
 * Handles clicks on the control buttons and receives the adapter's callbacks for a row tap and for
 * building a row's context menu.
 */
public class Radio68942 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {
   private static boolean defaultFlag = true;
   /**
    * Shared by every instance; isParentReachable asks it with the "material" key.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   /**
    * Holds the last background colour from onToolbarSwatchReady that was not -1, which is painted
    * behind the music controls.
    */
   private int toolbarColor;
   /**
    * -1 means not resolved yet; onCreate fills it from AppInfo, and the share paths use it for the
    * app-name fallback text.
    */
   int appNameResId = -1;
   /**
    * Holds the last text given to setTitleText, even when no title view was found; it is saved and
    * restored with the instance state and compared against the no_track string.
    */
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Started each time the cache service connects and cancelled in onStop.
    */
   private CacheSyncTask cacheTask;
   /**
    * Set from bindService's return value in onStart, so a failed bind stays false and the next
    * onStart tries again.
    */
   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   private TrackInfoTask loadingTask;
   /**
    * Scroll offset of the info dialog's ScrollView; onSaveInstanceState captures it and
    * onPrepareDialog restores it after layout.
    */
   int trackInfoScrollY;
   /**
    * These trackInfo fields hold what TRACK_INFO_DIALOG displays; showTrackInfo or the metadata
    * callback fills them, and they go into the saved state so the dialog can be rebuilt after
    * recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   /**
    * Multi-line station status text; empty for tracks that are not live streams, which hides that
    * section.
    */
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Location of the last live stream whose info request ended with an HTTP or bad-HTML error; the
    * loader's error callback writes it and isNewHtml reads it, and volatile makes the write
    * visible across threads.
    */
   volatile String lastBadHtml;

   /**
    * Ringtone type 1, 2 or 3 waiting on a permission step; -1 means nothing is pending, and the
    * two pending fields are always set and cleared together.
    */
   private int pendingRequestCode = -1;
   /**
    * Playlist index of the track whose ringtone request is waiting on permission, or -1.
    */
   private int pendingPermissionTrack = -1;

   /**
    * Applies the audio service's state, position, text and error broadcasts to the control bar and
    * the list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Broadcasts about a playlist other than this one are dropped, so another screen's
         // playback never changes this bar.
         if (! isPlayingThisPlaylist()) {
            return;
         }

         if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
            intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
            // valueOf needs the extra to be an exact constant name; any other string throws
            // IllegalArgumentException.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
               // Playing: refresh the time and title from the service, show the pause button and
               // keep the time text steady.
               case Playing: {
                  updatePlaybackUi();
                  setPlayButtonsVisible(true);
                  stopBlinking();
                  break;
               }
               // Paused: show the play button and make the time text blink to mark the pause.
               case Paused: {
                  setPlayButtonsVisible(false);
                  startBlinking();
                  break;
               }
               // Stopped: zero the bar and clear the title unless it already reads no_track, so
               // "Listening to X" becomes empty while the no_track text stays.
               case Stopped: {
                  resetProgress();
                  setPlayButtonsVisible(false);
                  stopBlinking();
                  if (statusText != null &&
                          ! statusText.equals(getString(R.string.no_track))) {
                     setTitleText("");
                  }
                  break;
               }
               // Preparing: show the service's text and the pause button right away, and reset the
               // bar to 0:00 before any position arrives.
               case Preparing: {
                  if (audioService != null) {
                     setTitleText(audioService.getNowPlayingText());
                  }
                  setPlayButtonsVisible(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
               }
               default:
                  break;
            }
            // Every state change redraws the whole list so the rows' play indicators follow the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
            // seekBar can be null here, because onStop clears it and only resetProgress looks it
            // up again; in that case only the time text moves.
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setTimeText(TimeFormatter.format(seekPosition));
            } else {
               int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(seekPosition));
            }
         } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String msg = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
            // An empty or missing text shows no_track. When the service is stopped and the title
            // shows something else, the text is blanked so a stale track name does not come back.
            if (msg == null || msg.length() == 0) {
               msg = getString(R.string.no_track);
            } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && ! statusText.equals(getString(R.string.no_track))) {
               msg = "";
            }
            setTitleText(msg);
         } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {

         } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
            // A null error message leaves the current title in place.
            String msg = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
            if (msg != null) {
               setTitleText(msg);
            }
         }
      }
   }
   /**
    * Connects the activity to the audio service and then decides whose playlist wins and whether
    * to start playing on its own.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName name, IBinder rawBinder) {
         // The service object comes from the binder's serviceRef; the later steps check
         // audioService for null before they use it.
         audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
         serviceBound = true;

         updatePlaybackUi();

         if (audioService != null && isPlayingThisPlaylist() &&
               audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }
         // If the service already holds this same playlist, the activity adopts the service's
         // object so both share one cursor; if the service has none or an empty one, it receives
         // the activity's list. A different non-empty playlist in the service is left alone.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            // The AutoPlayTrack extra from the launching intent wins over autoPlayOnConnect; for
            // example a value of 2 plays track 2, and then both requests are cleared so a
            // reconnect does not replay them.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayOnConnect = false;
               return;
            }
            if (autoPlayOnConnect) {
               playTrack(0);
               autoPlayOnConnect = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };
   /**
    * True from the connection callback until onStop.
    */
   private boolean serviceBound;
   /**
    * True from the bindService call until onStop. onStart checks it together with serviceBound so
    * one bind is not issued twice, and onStop unbinds when either is set.
    */
   private boolean serviceBinding;

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }
   /**
    * On connection, tells the cache service which cache file to use, asks it to load the saved
    * cache, and then starts a CacheSyncTask that compares the entries with the files on storage.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder rawBinder) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
         cacheBound = true;
         // The file is named and loaded before the sync task starts, so the task reads entries
         // from that cache.
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.requestLoad("Radio68942_cache.dat");
         cacheTask = new CacheSyncTask();
         // The task reaches the playlist and both services through this back-reference rather than
         // capturing them.
         cacheTask.activity = Radio68942.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         loadingTask = null;
      }
   };
   /**
    * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its scroll
    * offset.
    */
   View trackInfoView;

   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {

         } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {

         }
      }
   }

   /**
    * The loader running for the waiting dialog; cancelling the dialog cancels it, and onDestroy
    * does too.
    */
   TrackInfoTask2 pendingTask;
   /**
    * The track whose info is being fetched. It goes into the saved state so the progress dialog
    * can start the loader again after recreation.
    */
   AudioItem pendingItem;

   /**
    * Finishes a live-stream info request: it clears the pending task and item, then builds the
    * dialog text on the UI thread, since the loader callbacks can arrive from elsewhere.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata2 streamInfo) {
      pendingTask = null;
      pendingItem = null;

      if (uiHandler != null) {
         uiHandler.post(new Runnable() {

            @Override
            public void run() {
               // The progress dialog is removed, not just hidden, so the next request runs
               // onCreateDialog and onPrepareDialog again and starts a new loader.
               removeDialog(TRACK_INFO_WAITER);

               String streamStatus = "";
               TrackMetadata2 info = streamInfo;
               // getEmptyStreamInfo() is compared by identity; that object, or null, means no
               // station data, and then the title is the item title alone.
               if (info != null && info != TrackMetadata2.getEmptyStreamInfo()) {
                  String sep = System.getProperty("line.separator");
                  // The song title goes two line breaks below the station title, for example
                  // "Station" + sep + sep + "Song".
                  if (info.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  // Builds one status line each for online or offline (status not 0 means online),
                  // current and unique listeners, peak, maximum and bitrate, joined by the
                  // platform line separator.
                  streamStatus = getString(
                        info.status != 0?
                              R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                        getString(R.string.metadata_current_listeners,
                              Integer.valueOf(info.currentListeners),
                              Integer.valueOf(info.uniqueListeners)) + sep +
                        getString(R.string.metadata_peak_listeners,
                              Integer.valueOf(info.peakListeners)) + sep +
                        getString(R.string.metadata_max_listeners,
                              Integer.valueOf(info.maxListeners)) + sep +
                        getString(R.string.metadata_bitrate,
                              Integer.valueOf(info.bitrate));
               } else {
                  trackInfoTitle = item.title;
               }

               trackInfoShoutcast = streamStatus;

               // Stream info has no artist, album or year, so these are cleared to hide values
               // left over from a previous track.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;

               // The flag must be set before showDialog, because onPrepareDialog only fills the
               // views while it is true.
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG);

               String label;
               // The analytics label records whether this location matches the last failed one;
               // the same test picks the loader path in onPrepareDialog.
               if (isNewHtml(item.uri)) {
                  label = "Valid 7.html";
               } else {
                  label = "Invalid 7.html";
               }
               Analytics.trackEvent("Radio", "Show Track Info", label);
            }
         });
      }
   }

   /**
    * Applies a shuffle mode to the activity's playlist and the service's playlist (these can be
    * the same object) and stores its name under PLAYLIST_MODE, where getPlaylistMode reads it
    * back; a null or empty message shows no toast.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String playMode) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_MODE, mode.name());
            editor.commit();
         }
      }
      if (playMode != null && playMode.length() > 0) {
         showToast(playMode);
      }
   }

   /**
    * Gives the repeat mode to the service and the activity's playlist and stores its name under
    * REPEAT_MODE; a null or empty message shows no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE, mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   boolean showingTrackInfo;
   /**
    * Set from the track-type and file arrays; when true the playlist comes through the playlist
    * manager, which saves it in onStop and reloads it in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * A null location gives false, and so does a location equal to lastBadHtml; any other location
    * counts as new and is fetched.
    */
   private boolean isNewHtml(String location) {
      return location != null && ! location.equals(lastBadHtml);
   }

   /**
    * Both buttons share one listener that switches on the button that was pressed, and the cancel
    * listener covers back presses and taps outside the dialog.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok_button, listener)
            .setNegativeButton(R.string.cancel_button, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * Shows exactly one of play and pause. The playing flag is forced to false when the service is
    * not playing this playlist, so another list's playback shows the play button here.
    */
   private void setPlayButtonsVisible(boolean isPlaying) {
      if (! isPlaying || ! isPlayingThisPlaylist()) {
         isPlaying = false;
      }

      // Show/hide the playback buttons
      if (playButton == null) {
         // The buttons are looked up on first use because onCreate inflates the controls from a
         // ViewStub.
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

   /**
    * Looks the time view up on first use; the text is dropped if the layout has no such view.
    */
   private void setTimeText(String s) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(s);
      }
   }

   /**
    * One Toast is reused so that fast messages replace each other instead of queueing.
    */
   private Toast toast = null;

   private void showToast(String message) {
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

   /**
    * First ringtone step when the app may not write system settings: the type and track are
    * stored, and OK opens the system settings screen for this package with request code 50; any
    * other button or a cancel clears the request.
    */
   private void requestSettingsPermission(final int ringtoneType, int trackIndex) {
      pendingRequestCode = ringtoneType;
      pendingPermissionTrack = trackIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                  startActivityForResult(intent, 50);
                  break;
               }
               default: {
                  pendingRequestCode = -1;
                  pendingPermissionTrack = -1;
                  break;
               }
            }
         }
      }, new DialogInterface.OnCancelListener() {

         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
         }
      });
   }

   /**
    * Request code 50 comes back from the write-settings screen. If the permission is now held, the
    * stored type and track move on to the storage step; otherwise the request is dropped. Every
    * code still reaches super.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case 50: {
            if (canWriteSettings()) {
               if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
                  requestStoragePermission(pendingRequestCode, pendingPermissionTrack);
               }
            } else {
               pendingRequestCode = -1;
               pendingPermissionTrack = -1;
            }
            break;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Second ringtone step. Without the storage permission it requests it, showing the rationale
    * dialog first when the platform asks for one; the answer arrives in
    * onRequestPermissionsResult. With the permission already held it sets the ringtone at once.
    */
   private void requestStoragePermission(final int ringtoneType, int trackIndex) {
      pendingRequestCode = ringtoneType;
      pendingPermissionTrack = trackIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE: {
                        // The ringtone type (1, 2 or 3) doubles as the permission request code,
                        // and onRequestPermissionsResult switches on it. The track index comes
                        // back through pendingPermissionTrack.
                        ActivityCompat.requestPermissions(Radio68942.this,
                              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              pendingRequestCode);
                        break;
                     }
                     default: {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingPermissionTrack = -1;
               }
            });
         } else {
            // No rationale is needed, so the request goes straight out with the ringtone type as
            // its request code.
            ActivityCompat.requestPermissions(this,
                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  ringtoneType);
         }
      } else {
         // Maps 1, 2 and 3 to ringtone, notification and alarm; any other value sets nothing, and
         // the pending fields are cleared either way.
         switch (ringtoneType) {
            case 1: {
               setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2: {
               setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3: {
               setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            }
         }
         pendingRequestCode = -1;
         pendingPermissionTrack = -1;
      }
   }

   /**
    * These flags control both whether onCreateTrackMenu adds the ringtone, notification, alarm and
    * share entries and whether onContextItemSelected acts on them.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationSoundEnabled = false;
   private boolean alarmSoundEnabled = false;
   private boolean shareEnabled = true;
   /**
    * When true, the toolbar share item is shown as an action with an icon; when false it is taken
    * out of the menu.
    */
   private boolean showShareAction = true;

   /**
    * The request code is the ringtone type and the track comes from pendingPermissionTrack; the
    * ringtone is set only when the first grant result is granted. The pending fields are cleared
    * afterwards in every case, including codes passed to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      pendingRequestCode = -1;
      pendingPermissionTrack = -1;
   }

   /**
    * Tint for the control icons and texts; updateToolbarColors replaces it.
    */
   private int themeAttrColor = 0xdfffffff;
   /**
    * Accent colour taken from the toolbar theme, falling back to themeAttrColor.
    */
   private int defaultColor = 0xdfffffff;

   /**
    * -1 means no colour was supplied, so the toolbar theme's primary colour is used when the theme
    * attribute resolves; otherwise the given colour is used. The result tints play, pause and stop
    * and colours the title and time texts.
    */
   private void updateToolbarColors(int backgroundColor) {
      if (backgroundColor == -1) {
         int toolbarThemeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (toolbarThemeRef != 0) {
            int color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeRef));
            themeAttrColor = color;
         }
      } else {
         themeAttrColor = backgroundColor;
      }

      defaultColor = themeAttrColor;

      int toolbarThemeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeRef != 0) {
         // When the toolbar theme does not resolve, defaultColor stays equal to themeAttrColor.
         defaultColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeRef), themeAttrColor);
      }

      ImageView iv = (ImageView) findViewById(R.id.play);
      if (iv != null) {
         iv.setColorFilter(themeAttrColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView) findViewById(R.id.pause);
      if (iv != null) {
         iv.setColorFilter(themeAttrColor, PorterDuff.Mode.SRC_IN);
      }
      TextView tv = (TextView) findViewById(R.id.track_title);
      if (tv != null) {
         tv.setTextColor(themeAttrColor);
      }
      tv = (TextView) findViewById(R.id.time_current);
      if (tv != null) {
         tv.setTextColor(themeAttrColor);
      }
      iv = (ImageView) findViewById(R.id.stop);
      if (iv != null) {
         iv.setColorFilter(themeAttrColor, PorterDuff.Mode.SRC_IN);
      }
   }

   private void setRingtoneFromTrack(int index, int ringtoneType) {
      // Checks run in order: external storage must be mounted, a playlist must exist, the index
      // must hold an item, and the item must not be live. A ringtone also needs hasPhoneService() to be
      // true.
      String state = Environment.getExternalStorageState();
      if (! Environment.MEDIA_MOUNTED.equals(state)) {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem item = null;
      if (playlist.isValidIndex(index)) {
         item = playlist.getItem(index);
      }
      if (item == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }
      if (item.type.isLiveStream()) {
         Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         return;
      }
      if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }

      // The item, the playlist folder and the type go to SetRingtoneService, which reports back
      // through the broadcasts that SetRingtoneReceiver listens for.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(intent);
   }

   /**
    * Turns a RingtoneManager type into its label for error toasts; the alarm type is handled
    * first, and any type other than ringtone, notification or alarm throws
    * IllegalArgumentException.
    */
   private String ringtoneTypeName(int ringtoneType) {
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
    * Asks the playlist manager service to read the saved JSON playlist, treating it as too old
    * past expiration milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    * broadcast.
    */
   private void loadPlaylistFromFile(long expiration) {
      Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68942.PlaylistManager.action.LOAD",
            null, Radio68942.this, Radio68942_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68942_playlist.json");
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
      startService(intent);
   }

   /**
    * Builds the share text for an item: the title plus the non-empty parts of artist, album and
    * year in parentheses, then the location if the item is remote. For example title "Song",
    * artist "A", no album and year "1999" gives "Song (A, 1999)"; the result is wrapped in
    * listening_to, and an empty label returns "".
    */
   private String buildTrackLabel(AudioItem item) {
      String trackLabel = "";
      if (item != null) {
         if (item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            trackLabel = item.title;
            if (haveArtist || haveAlbum || haveYear) {
               trackLabel += " (";
               if (haveArtist) {
                  trackLabel += artist;
                  if (haveAlbum) {
                     trackLabel += ", " + album;
                  }
                  if (haveYear) {
                     trackLabel += ", " + year;
                  }
               } else if (haveAlbum) {
                  trackLabel += album;
                  if (haveYear) {
                     trackLabel += ", " + year;
                  }
               } else if (haveYear) {
                  trackLabel += year;
               }
               trackLabel += ")";
            }
            // A remote item also gets its location after a space, so the shared text points at the
            // stream.
            if (item.isRemote()) {
               if (trackLabel.length() > 0) {
                  trackLabel += " ";
               }
               trackLabel += item.uri;
            }
         } else if (item.uri != null && item.uri.length() > 0) {
            // Without a title the location is used on its own. An item with neither gives an empty
            // text.
            trackLabel = item.uri;
         }
      }
      return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
   }

   /**
    * Inflates the options menu, then either promotes share to an always-shown action or removes
    * it. The refresh item is kept only when needRefresh is set, and a progress request made before
    * the menu existed is carried out here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (showShareAction) {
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

      if (needRefresh) {
         // The item is kept so showRefreshProgress and hideRefreshProgress can expand and collapse
         // its action view.
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            showRefreshProgress();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Null until the menu is built, and null again when the refresh item is removed.
    */
   private MenuItem refreshMenuItem;
   /**
    * Set when progress was asked for before the refresh item existed; onCreateOptionsMenu then
    * shows it, and the value is kept in the saved state.
    */
   private boolean progressWhenReady;
   /**
    * True when the playlist is expandable, which keeps the refresh item in the menu; also kept in
    * the saved state.
    */
   private boolean needRefresh;

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Refresh saves the list position and playback state and then expands the playlist again;
    * share, stop and the mode items are handled here, and anything unhandled goes to super.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      switch (item.getItemId()) {
         case R.id.refresh: {
            savePlaybackState();
            loadPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio68942");
            Analytics.trackEvent("Radio", "Refresh", null);
            handled = true;
            break;
         }
         case R.id.share: {
            String shareText = "";
            // While the service has a track, the share text is its now-playing text (unless that
            // equals no_track) plus the current item's location when the item is remote; for
            // example "Listening to X" plus a space plus the stream location.
            if (audioService != null && audioService.hasTrack()) {
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0 &&
                     ! trackTitle.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, trackTitle);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (shareText.length() > 0) {
                     shareText += ' ';
                  }
                  shareText += currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               shareText = buildTrackLabel(playlist.getCurrentItem());
            }

            // With nothing to describe, the app name is shared instead, so the share text is never
            // empty.
            if (shareText.length() == 0) {
               shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);

            handled = true;
            break;
         }
         case R.id.goto_current_track: {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }
         // The shuffle cases leave handled false, so super also gets the item and its result is
         // returned.
         case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            break;
         }
         case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            break;
         }
         // The repeat items only count as handled when a playlist exists; otherwise super gets
         // them.
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         }
         case R.id.stop: {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null,
                     this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         }
      }
      if (! handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   /**
    * Expands the refresh item's action view as a progress indicator, or marks the request so
    * onCreateOptionsMenu shows it once the item exists.
    */
   private void showRefreshProgress() {
      boolean waitForMenu;
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         waitForMenu = false;
      } else {
         // The menu item does not exist yet, show progress once it is created
         waitForMenu = true;
      }
      progressWhenReady = waitForMenu;
   }

   /**
    * Collapses the indicator when the item exists and always drops a deferred request.
    */
   private void hideRefreshProgress() {
      // Hide progress indicator
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   /**
    * statusText is updated even when no title view is found, so the text survives into the saved
    * state.
    */
   private void setTitleText(String msg) {
      statusText = msg;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(msg);
      }
   }

   private TextView trackTitleView;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * Moves the activity playlist's cursor, takes the item from the adapter, and only with both an
    * item and a service hands the playlist to the service and sends a play intent with the index.
    * Binding happens here if the service is not bound yet; otherwise the bar is refreshed.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null? (AudioItem) adapter.getItem(trackIndex) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(),
               null, Radio68942.this, audioService.getClass());
         intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
         startService(intent);

         // Clearing the cached view makes updatePlaybackUi look it up again and set the title from
         // the service's text.
         trackTitleView = null;

         if (! serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         } else {
            updatePlaybackUi();
         }
      }
   }

   /**
    * On API 23 and later this asks Settings.System.canWrite; on earlier versions it returns true,
    * so the settings step is skipped there.
    */
   private boolean canWriteSettings() {
      boolean canWriteSettings;
      if (Build.VERSION.SDK_INT >= 23) {
         canWriteSettings = Settings.System.canWrite(this);
      } else {
         canWriteSettings = true;
      }
      return canWriteSettings;
   }

   /**
    * The menu item id holds the track index and the group id picks the action; an id of -1 goes to
    * super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int menuItemId = item.getItemId();
      if (menuItemId == -1) {
         return super.onContextItemSelected(item);
      }
      int groupId = item.getGroupId();
      switch (groupId) {
         // Track info: the item is stored and the progress dialog is shown; onPrepareDialog then
         // starts the right loader.
         case 6: {
            if (playlist != null) {
               AudioItem track = playlist.getItem(menuItemId);
               if (track != null) {
                  track.type.isLiveStream();
                  pendingItem = track;
                  showDialog(TRACK_INFO_WAITER);
               }
            }
            break;
         }
         // Groups 1, 2 and 3 go through the write-settings step first when that permission is
         // missing, and otherwise straight to the storage step.
         case 1: {
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(1, menuItemId);
               } else {
                  requestSettingsPermission(1, menuItemId);
               }
            }
            break;
         }
         case 2: {
            if (notificationSoundEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(2, menuItemId);
               } else {
                  requestSettingsPermission(2, menuItemId);
               }
            }
            break;
         }
         case 3: {
            if (alarmSoundEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(3, menuItemId);
               } else {
                  requestSettingsPermission(3, menuItemId);
               }
            }
            break;
         }
         // Shares one track's label, or the app name when the label is empty; a missing item or
         // playlist shows an error toast instead.
         case 4: {
            if (shareEnabled) {
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem track = playlist.getItem(menuItemId);
                  if (track != null) {
                     String shareText = buildTrackLabel(track);
                     if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                     }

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
               }
            }
            break;
         }
         // Download then play: only for downloadable tracks that are not live. A play intent
         // carrying the index, player type, playlist id, manager prefix, title and a pending
         // reload of the playlist file is wrapped in a PendingIntent for the cache service to fire
         // when the download ends.
         case 11: {
            if (playlist != null) {
               AudioItem track = playlist.getItem(menuItemId);
               if (track != null && track.isDownloadable() && ! track.type.isLiveStream()) {
                  // A fresh request code from IdGenerator keeps each PendingIntent separate,
                  // because PendingIntents with equal intents and the same request code are
                  // shared.
                  int requestCode = IdGenerator.next();
                  Playlist playlist1 = playlist;
                  String title = track.title;

                  // Build the play intent handed to the cache service for autoplay
                  Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY",
                        null, this, AudioService.class);
                  intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", menuItemId);
                  intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                  if (playlist1 != null) {
                     intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", playlist1.id);
                  }
                  intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio68942_PlaylistManager.getActionPrefix());
                  if (title != null && ! title.isEmpty()) {
                     intent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                  }
                  Intent loadIntent = Radio68942_PlaylistManager.makeLoadIntent(this, "Radio68942_playlist.json");
                  intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                  // A null PendingIntent shows an error and consumes the item without starting a
                  // download.
                  PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                  if (pending != null) {
                     if (audioCacheService != null) {
                        audioCacheService.download(track.uri, false, true, pending);
                     } else {
                        intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pending);
                        startService(intent);
                     }
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }

                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  Analytics.trackEvent("Radio", "Play", "Radio68942");
               }
            }
            break;
         }
         // Queues a download without autoplay, either on the bound cache service or through a
         // DOWNLOAD intent with AUTOPLAY false.
         case 12: {
            if (playlist != null) {
               AudioItem track = playlist.getItem(menuItemId);
               if (track != null && track.isDownloadable() && ! track.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.queueDownload(track.uri);
                  } else {
                     Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", track.uri);
                     intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            break;
         }
         // Cancelling needs the bound cache service; without it nothing is sent.
         case 13: {
            if (playlist != null && audioCacheService != null) {
               AudioItem track = playlist.getItem(menuItemId);
               if (track != null) {
                  audioCacheService.cancelDownload(track.uri);
               }
            }
            break;
         }
         case 14:
         case 15: {
            playTrack(menuItemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio68942");
            break;
         }
         // Pause, and stop below, only act when the service plays this playlist and the menu's
         // index is its current track.
         case 16: {
            if (audioService != null && playlist != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(menuItemId)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getPauseAction(), null,
                     this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         case 17: {
            if (audioService != null && playlist != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(menuItemId)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getStopAction(), null,
                     this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         // Resets a track's saved progress to 0. For the service's current track the player is
         // also released first; for any other track only the cache entry changes, which needs the
         // cache service. The list is redrawn only when something changed.
         case 18: {
            if (audioService != null && playlist != null) {
               boolean updateTrack = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(menuItemId)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.releasePlayer();
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(menuItemId), 0);
                  }
                  updateTrack = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(menuItemId), 0);
                  updateTrack = true;
               }
               if (updateTrack) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // Deletes the cached file, either on the bound cache service or through a DELETE intent.
         case 19: {
            if (playlist != null) {
               AudioItem track = playlist.getItem(menuItemId);
               if (track != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCached(track.uri);
                  } else {
                     Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                           null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", track.uri);
                     startService(intent);
                  }
               }
            }
            break;
         }
         default: {
            return super.onContextItemSelected(item);
         }
      }
      // Every listed group returns true, including the cases where a guard skipped the action.
      return true;
   }

   /**
    * Builds "radio_event" from the lower-cased type name.
    */
   private static String getAnalyticsEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   @Override
   public final void onTrackClick(int index) {
      // A negative index, as from a row no longer bound to a position, is ignored.
      if (index < 0) {
         return;
      }
      playTrack(index);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio68942");
   }

   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
      // No menu entries are added for an index outside the playlist. The ringtone entry also
      // requires hasPhoneService().
      if (playlist != null && playlist.isValidIndex(trackIndex)) {
         // Each entry uses the track index as its item id and a group id that
         // onContextItemSelected maps back to an action: 6 info, 1 ringtone, 2 notification, 3
         // alarm, 4 share.
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationSoundEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmSoundEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Inflates the controls, wires the buttons and the list, restores saved state and the autoplay
    * request, and then gets a playlist in one of three ways: load the saved file, build from
    * resources, or leave it to a load the manager already has running.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio68942_activity_title);
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         int layoutRes = R.layout.radio_controls;
         stub.setLayoutResource(layoutRes);
         // With NO_ID the inflated controls keep the id from their own layout.
         stub.setInflatedId(View.NO_ID);
         View controlsView = stub.inflate();
         if (controlsView == null) {
            // Inflation failed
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

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameResId == -1) {
         appNameResId = AppInfo.getAppNameResId(this);
      }

      boolean hasPendingTask = false;
      // The keys read here match the ones written in onSaveInstanceState; a saved pending item
      // also counts as an info request in progress.
      if (savedInstanceState != null) {
         boolean gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         hasPendingTask = gettingInfo;
         showingTrackInfo = gettingInfo;

         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // If we were getting track info, restart task
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            hasPendingTask = true;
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
            setTitleText(statusText);
         }

         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null) {
         // -1 means no autoplay; onServiceConnected or refreshAdapter uses the value once and then
         // resets it.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayOnConnect = false;

      // With no load running, an expandable playlist is read from its saved file; otherwise the
      // playlist is built directly from the resource arrays and shown right away.
      if (! Radio68942_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio68942_track_types,
               R.array.Radio68942_track_files);
         if (playlistExpandable) {
            needRefresh = true;

            long expiration;
            // While track info is showing or being fetched, 0 is passed as the maximum age instead
            // of a day.
            if (showingTrackInfo || hasPendingTask) {
               expiration = 0L;
            } else {
               // 24 * 60 * 60 * 1000 gives 86,400,000 milliseconds, which is one day.
               expiration = 24 * 60 * 60 * 1000L;
            }
            loadPlaylistFromFile(expiration);
         } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = "Radio68942/radio_playlist_378077_396765_68942";
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                  R.array.Radio68942_track_files,
                  R.array.Radio68942_track_titles,
                  R.array.Radio68942_track_descriptions,
                  R.array.Radio68942_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getPlaylistMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            // The playlist id is the activity's class name, the same id loadPlaylist gives the
            // expanded list.
            resourceBuilder.id = getClass().getName();
            playlist = resourceBuilder.build();
            refreshAdapter();
         }
      } else {
         // While the manager is loading, the expandable flag is worked out again only on a fresh
         // start, since a recreated activity restored it from the saved state.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                  R.array.Radio68942_track_types,
                  R.array.Radio68942_track_files);
            needRefresh = playlistExpandable;
         }
         if (Radio68942_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // -1 selects the toolbar theme's colours until onToolbarSwatchReady supplies real ones.
      updateToolbarColors(-1);
   }
   private int rotation = -1;
   private int autoPlayTrack = -1;
   private boolean autoPlayOnConnect;

   /**
    * Refreshed from PodcastPreferences each time onStart runs.
    */
   private PlayerType playerMode = PlayerType.STREAM;

   /**
    * Runs in the background to compare each track's cache entry with the file on storage and with
    * the audio service's state; it returns whether anything changed, and onPostExecute then
    * redraws the list.
    */
   final class CacheSyncTask extends AsyncTask {

      Radio68942 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = activity.playlist;
         AudioService currentService = activity.audioService;
         boolean changes = false;
         // Nothing is checked without both a playlist and a bound cache service, and the result is
         // then false.
         if (playlist != null && activity.audioCacheService != null) {
            boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if (currentService != null) {
               boolean playingList = playlist.isSamePlaylist(currentService.getPlaylist());
               // When the service plays another list, currentItem is AudioItem.empty(), and
               // isCurrent is only used together with playingList.
               AudioItem currentItem = playingList ? currentService.getCurrentItem() : AudioItem.empty();
               int count = playlist.size();
               changes = false;
               for (int i = 0; i < count && ! isCancelled(); i++) {
                  AudioItem track = playlist.getItem(i);
                  if (track != null) {
                     String location = track.uri;
                     boolean isCurrent = track.isSameAs(currentItem);
                     if (activity.audioCacheService.hasItem(location)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                        // An entry marked cached whose file is gone, or whose storage is not
                        // mounted, is marked uncached.
                        if (cacheItem.cached) {
                           if (! (storageAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                              activity.audioCacheService.setItemCached(location, false);
                              changes = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                              activity.audioCacheService.setItemCached(location, true);
                           } else {
                              activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                           }
                           changes = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries are queued again while downloads are allowed, as long as
                        // the track is downloadable and not live.
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                           if (track.isDownloadable() && ! track.type.isLiveStream()) {
                              activity.audioCacheService.queueDownload(track.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                              (! playingList || ! isCurrent)) {
                           activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                           changes = true;
                        }
                     }
                     // The current track's entry follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused. In any other state the loop moves on to the
                     // next track without a change.
                     if (playingList && isCurrent) {
                        CacheItem.CacheState newState;
                        if (currentService.isPlaying()) {
                           if (currentService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (! currentService.isPaused()) {
                              continue;
                           }
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        activity.audioCacheService.setItemStatus(location, newState);
                        changes = true;
                     }
                  }
               }
            } else {
               int count = playlist.size();
               changes = false;
               for (int i = 0; i < count && ! isCancelled(); i++) {
                  AudioItem track = playlist.getItem(i);
                  if (track != null) {
                     String location = track.uri;
                     if (activity.audioCacheService.hasItem(location)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                        if (cacheItem.cached) {
                           if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                              continue;
                           }
                           activity.audioCacheService.setItemCached(location, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                              activity.audioCacheService.setItemCached(location, true);
                           } else {
                              activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                           }
                        }
                        changes = true;
                     }
                  }
               }
            }
         } else if (playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }
         return new Boolean(changes);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // Nothing is redrawn after a cancel or when no entry changed.
         Boolean changed = (Boolean) result;
         if (! isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * False without a cache service or for a null or empty name; otherwise the file at the cache
    * service's path for that name must exist.
    */
   private boolean hasCachedFile(String path) {
      return audioCacheService != null && path != null && path.length() > 0 &&
            new File(audioCacheService.getCachedPath(path)).exists();
   }

   /**
    * Builds the two managed dialogs: the track info dialog, whose content onPrepareDialog sets
    * each time, and the indeterminate progress dialog shown while info loads.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         case TRACK_INFO_DIALOG: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        // Closing with OK or cancelling clears showingTrackInfo, so the dialog is
                        // not rebuilt after recreation.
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
            break;
         }
         case TRACK_INFO_WAITER: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling the wait stops the running loader and removes the dialog, so the
                  // next request builds it and starts a loader again.
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(TRACK_INFO_WAITER);
                  }
               }
            });
            dialog = progressDialog;
            break;
         }
         default: {
            dialog = super.onCreateDialog(id);
            break;
         }
      }
      return dialog;
   }

   /**
    * For the info dialog, each section (artist, album, year, station status, description) is shown
    * only when its text is non-empty, and the title falls back to track_has_no_title. For the
    * progress dialog this is where the loader for pendingItem starts.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == TRACK_INFO_DIALOG) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
               String title = "";
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  title = trackInfoTitle;
               } else {
                  title = getString(R.string.track_has_no_title);
               }
               titleView.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistTextView != null) {
                  artistTextView.setText(trackInfoArtist);
                  artistTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistTextView != null) {
                  artistTextView.setVisibility(View.GONE);
               }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumTextView != null) {
                  albumTextView.setText(trackInfoAlbum);
                  albumTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumTextView != null) {
                  albumTextView.setVisibility(View.GONE);
               }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearTextView != null) {
                  yearTextView.setText(trackInfoYear);
                  yearTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearTextView != null) {
                  yearTextView.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastTextView != null) {
                  shoutcastTextView.setText(trackInfoShoutcast);
                  shoutcastTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastTextView != null) {
                  shoutcastTextView.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionTextView != null) {
                  descriptionTextView.setText(trackInfoDescription);
                  descriptionTextView.setVisibility(View.VISIBLE);

                  final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scroll != null) {
                     // The scroll is posted so it runs after layout; before layout the ScrollView
                     // would clamp the saved offset to 0.
                     scroll.post(new Runnable() {
                        @Override
                        public void run() {
                           scroll.scrollTo(0, trackInfoScrollY);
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
               if (descriptionTextView != null) {
                  descriptionTextView.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == TRACK_INFO_WAITER) {
         final AudioItem item = pendingItem;
         if (item != null) {
            // A live stream whose location failed last time gets the empty info at once; any other
            // live stream is fetched with StreamInfoTask.
            if (item.type.isLiveStream()) {
               if (! isNewHtml(item.uri)) {
                  showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
               } else {
                  pendingItem = item;
                  StreamInfoTask.LoadListener taskListener = new StreamInfoTask.LoadListener() {
                      @Override
                      public void onLoaded(TrackMetadata2 info) {
                        showTrackInfo(item, info);
                      }

                      @Override
                      public void onError(String url, int code) {
                          // Only HTTP and bad-HTML errors record the location, so that a later
                          // request for it skips the fetch.
                          if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                              lastBadHtml = url;
                          }
                      }
                  };
                  StreamInfoTask streamInfoTask = new StreamInfoTask(taskListener);
                  pendingTask = streamInfoTask;
                  streamInfoTask.execute(new String[] {item.uri});
               }
            } else {
               pendingItem = item;
               // For files, the callback puts artist, album and year from the metadata (empty
               // strings when it is null) into the dialog fields and swaps the progress dialog for
               // the info dialog.
               MetadataCallback taskListener = new MetadataCallback() {
                   @Override
                   public void onMetadata(TrackMetadata metadata) {
                       pendingTask = null;
                       pendingItem = null;
                       removeDialog(TRACK_INFO_WAITER);
                       trackInfoTitle = item.title;
                       trackInfoArtist = metadata != null ? metadata.artist : "";
                       trackInfoAlbum = metadata != null ? metadata.album : "";
                       trackInfoYear = metadata != null ? metadata.year : "";
                       trackInfoShoutcast = "";
                       trackInfoDescription = item.description;
                       trackInfoScrollY = 0;
                       showingTrackInfo = true;
                       showDialog(TRACK_INFO_DIALOG);
                       Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                   }
               };
               // Assets are opened under the playlist folder when it is set, so folder "radio" and
               // file "a.mp3" open "radio/a.mp3"; remote files are read by RemoteInfoTask from
               // their location.
               if (item.isAsset()) {
                  MetadataLoadTask task = new MetadataLoadTask(taskListener);
                  pendingTask = task;
                  try {
                     String filename = item.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     if (folder != null && ! "".equals(folder)) {
                        filename = folder + '/' + filename;
                     }
                     AssetFileDescriptor asset = getAssets().openFd(filename);
                     task.execute(new AssetFileDescriptor[] {asset});
                  } catch (IOException e) {
                     e.printStackTrace();
                     pendingTask = null;
                     pendingItem = null;
                     if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                           @Override
                           public void run() {
                              removeDialog(TRACK_INFO_WAITER);
                              showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                           }
                        });
                     }
                  }
               } else {
                  RemoteInfoTask task = new RemoteInfoTask(taskListener);
                  pendingTask = task;
                  task.execute(new String[] {item.uri});
               }
            }
         } else {
            // With no pending item, as after a recreation with nothing saved, the progress dialog
            // is simply removed.
            if (uiHandler != null) {
               uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(TRACK_INFO_WAITER);
                  }
               });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
         }
      }
   }

   /**
    * Created with the activity on the main thread, so the runnables posted from the loader
    * callbacks touch dialogs on that thread.
    */
   private final Handler uiHandler = new Handler();

   /**
    * Stores the first fully visible row (0 when there is none), the playback state name and the
    * current index in the activity's own preferences; refreshAdapter scrolls back to that row.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      savePlaybackState();
      retainingInstance = false;
   }

   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Toggled on each blink tick to alternate the time text's visibility.
    */
   private boolean blinkVisible = false;

   /**
    * When coming back to an expandable playlist, the manager's status decides what happens:
    * EXPANDED expands again, and SAVED reloads the file with a one-day maximum age.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdHelper.reset();
         PlaylistStatus playlistStatus = Radio68942_PlaylistManager.getStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            loadPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            // The playlist has been expanded into a file already, load the file
            long expiration = 24 * 60 * 60 * 1000L;
            loadPlaylistFromFile(expiration);
         }
      }
   }

   /**
    * Writes the same keys onCreate reads. The dialog's scroll offset is only captured while the
    * dialog is showing.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      AudioItem item = pendingItem;
      if (item != null) {
         outState.putParcelable("GettingTrackInfo", item);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      boolean gettingInfo = showingTrackInfo;
      outState.putBoolean("ShowingTrackInfo", gettingInfo);
      if (gettingInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   /**
    * Binds the audio service with a START intent unless it is bound or binding, binds the cache
    * service unless it is bound, and registers the three local receivers once each; onStop unbinds
    * and clears them so the next start registers them again.
    */
   @Override
   protected void onStart() {
      super.onStart();
      playerMode = PodcastPreferences.getPlayerType(this);

      if (! serviceBound && ! serviceBinding) {
         String playAction = "com.mivorio.dev396765.app378077.audio.action.START";
         serviceBinding = true;

         Intent intent = new Intent(playAction, null,
               Radio68942.this, AudioService.class);
         intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
         cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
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
         IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68942.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio68942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio68942.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio68942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio68942.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Before the service connects this only acts if an earlier audioService reference is still
      // held.
      updatePlaybackUi();
   }

   /**
    * Each tick toggles the time text between visible and invisible while playback is paused.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {

      @Override
      public void run() {
         if (timeCurrentView != null) {
            timeCurrentView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
            blinkVisible = ! blinkVisible;
         }
      }
   });

   private void startBlinking() {
      if (blinker != null) {
         blinker.start();
      }
   }

   /**
    * Needs the time view; the text is always left visible after the blink stops.
    */
   private void stopBlinking() {
      if (blinker != null && timeCurrentView != null) {
         blinker.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Looks up the seek bar, which onStop cleared, and sets it and the time text to zero.
    */
   private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setTimeText("0:00");
   }

   /**
    * Shows the service's position on the bar and the time text, with -1 shown as 0:00, and runs
    * again every 1000 ms while the service is playing; it stops on its own once playback stops.
    */
   private Runnable progressRunnable = new Runnable() {

      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int currentPosition = audioService.getPosition();
               if (currentPosition != -1) {
                  seekBar.setProgress(currentPosition);
                  setTimeText(TimeFormatter.format(currentPosition));
               } else {
                  seekBar.setProgress(currentPosition);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            } else {
               int currentPosition = audioService.getPosition();
               if (currentPosition != -1) {
                  setTimeText(TimeFormatter.format(currentPosition));
               } else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  timeCurrentView.postDelayed(progressRunnable, 1000L);
               }
            }
         }
      }
   };

   @Override
   protected void onStop() {
      super.onStop();

      // An expandable playlist is saved to its file unless a save is already running.
      if (playlistExpandable && ! Radio68942_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (serviceBound || serviceBinding) {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheBound) {
         unbindService(cacheServiceConnection);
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

      // The progress refresh and the blink stop here; onStart and onServiceConnected start them
      // again.
      if (seekBar != null) {
         seekBar.removeCallbacks(progressRunnable);
      }
      if (timeCurrentView != null) {
         timeCurrentView.removeCallbacks(progressRunnable);
      }
      stopBlinking();

      // Clearing the cached views makes the next start look them up again and lets
      // updatePlaybackUi set the title afresh.
      trackTitleView = null;
      seekBar = null;

      hideRefreshProgress();
   }

   /**
    * Cancels a running info loader and drops the service reference before the activity goes away.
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

   private void savePlaylist() {
      // Save the current playlist for state saving and faster loading
      Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68942.PlaylistManager.action.SAVE",
            null, this, Radio68942_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68942_playlist.json");
      // The playlist reaches the manager through its static setter rather than inside the intent.
      Radio68942_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Hands a newly loaded playlist to the service. If the service holds a matching list, only the
    * playback state is copied across. If it holds the same playlist in another form, the current
    * index is worked out again first; if it holds a different playlist, nothing is changed.
    */
   private void syncServicePlaylist(Playlist activeList) {
      if (audioService != null && activeList != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            if (! servicePlaylist.matches(playlist)) {
               if (! servicePlaylist.isSamePlaylist(activeList)) {
                  return;
               }
               int current = servicePlaylist.getCurrentIndex();
               // If no index is set or the item at the current index is not the service's current item
               if (current == -1 || ! AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                  AudioItem controllerItem = audioService.getCurrentItem();
                  if (controllerItem != null) {
                     current = activeList.indexOf(controllerItem);
                     if (current == -1) {
                        current = activeList.indexOfUri(controllerItem.uri);
                     }
                  } else {
                     current = -1;
                  }
               }
               // An index that stays -1 or falls outside the list leaves the list's cursor
               // unchanged.
               if (activeList.isValidIndex(current)) {
                  activeList.setCurrentIndex(current);
               }
            }
            activeList.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(activeList);
         audioService.playerType = 3;
      }
   }

   /**
    * Installs the playlist the manager loaded or expanded, asks the manager to expand again when
    * the file could not be loaded, and clears the refresh progress when expansion ends or fails.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev396765.app378077.Radio68942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean playlistReplaced = false;
            // Decided before the field is replaced, so it compares the service's list with the old
            // playlist; only then does the service receive the new object.
            if (audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
               playlistReplaced = true;
            }
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // The local variable shadows the field, so Radio68942.this.playlist names the
            // activity's list.
            Playlist playlist = Radio68942_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               Radio68942.this.playlist = playlist;
               Radio68942.this.playlist.repeatMode = repeatMode;
               Radio68942.this.playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(Radio68942.this.playlist);
               refreshAdapter();
               // A loaded list is saved again right away; the expanded case below skips this
               // because loadPlaylist already asks the manager to save after expanding.
               savePlaylist();
               if (playlistReplaced) {
                  audioService.setPlaylist(Radio68942.this.playlist);
                  audioService.playerType = 3;
               }
               updatePlaybackUi();
               if (audioService != null && isPlayingThisPlaylist() &&
                     audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         } else if ("com.mivorio.dev396765.app378077.Radio68942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            loadPlaylist();
         } else if ("com.mivorio.dev396765.app378077.Radio68942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playlistReplaced = false;
            if (audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
               playlistReplaced = true;
            }
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist playlist = Radio68942_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               Radio68942.this.playlist = playlist;
               Radio68942.this.playlist.repeatMode = repeatMode;
               Radio68942.this.playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(Radio68942.this.playlist);
               refreshAdapter();
               if (playlistReplaced) {
                  audioService.setPlaylist(Radio68942.this.playlist);
                  audioService.playerType = 3;
               }
            }
            hideRefreshProgress();
         } else if ("com.mivorio.dev396765.app378077.Radio68942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

         } else if ("com.mivorio.dev396765.app378077.Radio68942.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusField = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
            if (statusField != null) {
               // valueOf needs an exact PlaylistStatus name; only ERROR_EXPANDING has visible
               // handling, which hides the refresh progress.
               PlaylistStatus status = PlaylistStatus.valueOf(statusField);
               switch (status) {
                  case ERROR_EXPANDING: {
                     hideRefreshProgress();
                     break;
                  }
                  case ERROR_LOADING: {
                     break;
                  }
                  case ERROR_SAVING: {

                     break;
                  }
                  default:
                     break;
               }
            }
         }
      }
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Radio68942_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * The parent activity class names come from the activity_000_classes string array.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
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
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * A background of -1 leaves the controls unpainted; the foreground goes to updateToolbarColors,
    * where -1 again means the theme colours.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      updateToolbarColors(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
    */
   static final int TRACK_INFO_DIALOG = 2;

   static final int TRACK_INFO_WAITER = 3;
   /**
    * Keys in the shared preferences from getPrefs.
    */
   private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String REPEAT_MODE = "REPEAT_MODE";

   /**
    * The stored mode wins, then the current playlist's mode, then the service's mode, and
    * SEQUENTIAL is the last fallback; a stored name that is not a constant makes valueOf throw.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String stored = prefs.getString(PLAYLIST_MODE, null);
         if (stored != null) {
            mode = Playlist.ShuffleMode.valueOf(stored);
         }
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * Shared preferences under a fixed name, kept apart from getPreferences, which
    * savePlaybackState and refreshAdapter use for the list position.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Creates the adapter on first use or gives it the new playlist, scrolls back to the saved row,
    * and then carries out a pending autoplay once both the playlist and the service exist.
    */
   private void refreshAdapter() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new AudioListAdapter(this,
               this,    // callback to activity
               this,    // callback to activity
               playlist, R.layout.audio_list_row_radio68942));
      } else {
         AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // Restore list position from the activity's preferences
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so this plays when the service is stopped, or when it is
            // paused on another list; a paused copy of this playlist is left paused.
            if (audioService.isStopped() || audioService.isPaused() && ! playingList) {
               playTrack(autoPlayTrack);
            }
            // The track request is used up whether or not it played.
            autoPlayTrack = -1;
         } else {
            if (! autoPlayOnConnect) {
               return;
            }
            boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && ! playingList) {
               playTrack(0);
            }
         }
         autoPlayOnConnect = false;
      }
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   /**
    * A device with no telephony manager counts as having phone service; PHONE_TYPE_NONE reports
    * none, which blocks setting a ringtone.
    */
   private boolean hasPhoneService() {

      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Acts only while the service plays this playlist. The title is set only when the title view is
    * not yet cached, and a playing service restarts the one-second progress refresh, with the old
    * callback removed first so only one stays scheduled.
    */
   private void updatePlaybackUi() {
      if (audioService != null && isPlayingThisPlaylist()) {
         if (audioService.hasTrack()) {
            if (trackTitleView == null) {
               String title = audioService.getNowPlayingText();
               setTitleText(title);
            }
            int currentPosition = audioService.getPosition();
            String timeText = "0:00";
            if (currentPosition != -1) {
               timeText = TimeFormatter.format(currentPosition);
            }
            setTimeText(timeText);
            if (audioService.isPlaying() && timeCurrentView != null) {
               timeCurrentView.removeCallbacks(progressRunnable);
               timeCurrentView.postDelayed(progressRunnable, 1000L);
            }
         } else {
            setTimeText("0:00");
         }

         setPlayButtonsVisible(audioService.isPlaying());
      }
   }

   /**
    * False while the service or the playlist is missing, or when the service holds a different
    * playlist.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Gives the manager an empty playlist shell with the path, id and modes, then sends an EXPAND
    * intent with the four resource array ids, the file name and save-after-expanding. The refresh
    * progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
    */
   private void loadPlaylist() {
      Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68942.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio68942_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.path = "Radio68942/radio_playlist_378077_396765_68942";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.id = getClass().getName();
      String playlistFile = "Radio68942_playlist.json";
      Radio68942_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68942_track_files);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68942_track_titles);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68942_track_descriptions);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68942_track_types);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", playlistFile);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshProgress();
   }

   /**
    * Null until one is built or loaded; onServiceConnected may replace it with the service's
    * object so both share one playlist.
    */
   Playlist playlist;
   boolean showingTrackInfoUnused;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Handles the control buttons. Play hands the playlist to the service and starts the current
    * index, or 0 without a playlist. Previous and next go to the service while it plays this list,
    * and otherwise only move the local cursor and redraw.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         switch (v.getId()) {
            case R.id.play: {
               if (audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
                  Intent intent = new Intent(audioService.getPlayAction(),
                        null, Radio68942.this, audioService.getClass());
                  intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
                        playlist != null? playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                  startService(intent);

                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  Analytics.trackEvent("Radio", "Play", "Radio68942");
               }
               break;
            }
            case R.id.pause: {
               if (audioService != null) {
                  Intent intent = new Intent(audioService.getPauseAction(), null,
                        Radio68942.this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            case R.id.stop: {
               if (audioService != null) {
                  Intent intent = new Intent(audioService.getStopAction(), null,
                        Radio68942.this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            case R.id.prev: {
               if (isPlayingThisPlaylist()) {
                  Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Radio68942.this, audioService.getClass());
                  startService(intent);
               } else {
                  if (playlist != null) {
                     playlist.previous();
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            }
            case R.id.next: {
               if (isPlayingThisPlaylist()) {
                  Intent intent = new Intent(audioService.getNextAction(), null,
                        Radio68942.this, audioService.getClass());
                  startService(intent);
               } else {
                  if (playlist != null) {
                     playlist.advance(Playlist.AdvanceReason.MANUAL);
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            }
            case R.id.indicator_shuffle: {
               // The toggle starts from the stored mode, so SEQUENTIAL becomes SHUFFLE and any
               // other mode becomes SEQUENTIAL.
               Playlist.ShuffleMode modeName = getPlaylistMode();
               if (modeName == Playlist.ShuffleMode.SEQUENTIAL) {
                  modeName = Playlist.ShuffleMode.SHUFFLE;
                  String playMode = getString(R.string.audio_shuffle_is_on);
                  setPlaylistMode(modeName, playMode);
               } else {
                  modeName = Playlist.ShuffleMode.SEQUENTIAL;
                  String playMode = getString(R.string.audio_shuffle_is_off);
                  setPlaylistMode(modeName, playMode);
               }
               break;
            }
            case R.id.indicator_repeat: {
               // With no playlist or mode the cycle starts from OFF, so the first tap selects
               // ONE_TRACK; the order is OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
               Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null?
                     playlist.repeatMode : Playlist.RepeatMode.OFF;
               switch (repeatMode) {
                  case ALL_TRACKS: {
                     repeatMode = Playlist.RepeatMode.OFF;
                     setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                     break;
                  }
                  case OFF: {
                     repeatMode = Playlist.RepeatMode.ONE_TRACK;
                     setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                     break;
                  }
                  case ONE_TRACK: {
                     repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                     setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                     break;
                  }
                  default:
                     break;
               }
               break;
            }
         }
      }
   }

}
