/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * AudioListAdapter, and passes play, pause, stop, skip and per-track context actions to
 * AudioService and AudioCacheService, either as intents or as direct calls. onStart binds both
 * services and registers three local broadcast receivers, and onStop releases each of them, so the
 * service fields and receivers are live only between those two calls. An expandable playlist comes
 * from Radio193860_PlaylistManager: the activity sends LOAD, SAVE or EXPAND intents, and on the
 * matching broadcast it takes the result from getLoadedPlaylist and hands it to the adapter and
 * the service. Audio service broadcasts update the title, time, seek bar and play/pause buttons
 * only while the service holds this activity's playlist. The track info dialogs, ringtone setting
 * behind two permission steps, and a background CacheSyncTask that matches cache marks against
 * files on disk all share the activity's fields.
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

public class Radio193860 extends MivorioActivity
      implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

   private static boolean defaultEnabled = true;
   /**
    * One checker shared by all instances. isParentReachable asks it whether the parent screen can
    * be reached, passing the key "material".
    */
   private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

   /**
    * -1 until onCreate resolves it through AppInfo. The share paths pass it to AppInfo.getAppName
    * to build the fallback text when no track can be described.
    */
   int appNameResId = -1;
   private int toolbarColor;
   /**
    * Ringtone request that is waiting on a permission step: 1 ringtone, 2 notification sound, 3
    * alarm. These match the context-menu group ids and the permission request codes. -1 means
    * nothing is pending, and every outcome of the dialogs and of onRequestPermissionsResult puts
    * it back to -1.
    */
   private int pendingRequestCode = -1;
   /**
    * Playlist index paired with pendingRequestCode. onActivityResult and
    * onRequestPermissionsResult read it to finish the request after the user answers, and it is
    * reset to -1 together with the code.
    */
   private int pendingTrackIndex = -1;
   /**
    * Last text given to setTrackTitle. It is written even when the title view is missing, so
    * onSaveInstanceState can store it and onCreate can show it again.
    */
   private String statusText;
   /**
    * Re-read from PodcastPreferences on every onStart.
    */
   private PlayerType playbackType = PlayerType.STREAM;

   /**
    * Takes the return value of bindService, so a bind that failed is not unbound in onStop. The
    * cache connection callbacks also set and clear it.
    */
   private boolean cacheBound;
   private LocalBroadcastManager broadcastManager;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Started each time the cache service connects. onStop cancels it and drops the reference.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Created once by showToast and then reused, so a new message replaces the text of the toast on
    * screen.
    */
   private Toast toast = null;

   /**
    * Tint for the control buttons and texts. applyThemeColor replaces it with the toolbar swatch
    * text color or the theme's primary color.
    */
   private int themeColor = 0xdfffffff;
   @SuppressWarnings("FieldCanBeLocal")
   private int themeAltColor = 0xdfffffff;

   /**
    * serviceBound is set once the connection delivers the service, and serviceBinding as soon as
    * bindService is requested. onStart skips binding while either is true. onStop unbinds if
    * either is true, so a bind still pending is undone as well.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;

   /**
    * These flags decide which entries onCreateTrackMenu adds, and onContextItemSelected checks the
    * same flag again before acting. With the initial values, share is the only one of these four
    * entries offered.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   /**
    * True puts the share item in the toolbar as an always-shown action with its own icon. False
    * removes it from the options menu.
    */
   private boolean shareAsAction = true;
   /**
    * Phase of the blinking time text; the blinker runnable flips it on each tick.
    */
   private boolean blinkVisible = false;
   private final Handler handler = new Handler();
   /**
    * Display rotation read in onCreate; it stays -1 if no default display was found.
    */
   private int rotation = -1;
   /**
    * Track index from the AutoPlayTrack intent extra, or -1 for none. It is played by
    * refreshPlaylistView or by the service connection, whichever has both a playlist and a service
    * first, and is then put back to -1.
    */
   private int autoPlayTrack = -1;
   private boolean playlistExpandable;
   /**
    * When true and no autoPlayTrack is set, track 0 is played once a playlist and the service are
    * both present. onCreate starts it as false.
    */
   private boolean autoPlayPending;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared again on the next onPause.
    */
   private boolean retaining;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action item, held only while needRefresh keeps it in the menu. While it is null,
    * updateRefreshProgress records the request in progressWhenReady instead.
    */
   private MenuItem refreshMenuItem;

   /**
    * Refresh progress that was requested before the options menu existed. onCreateOptionsMenu
    * starts it once the refresh item is found. The flag is saved across recreation.
    */
   private boolean progressWhenReady;
   /**
    * Whether the refresh action stays in the options menu. It is set for expandable playlists,
    * whose content the playlist manager builds.
    */
   private boolean needRefresh;

   /**
    * Playlist shown in the list. When the service already holds the same playlist, the service's
    * instance replaces this one, so the current index and modes are shared by both sides.
    */
   private Playlist playlist;

   /**
    * Looked up lazily by the Stopped branch of AudioServiceReceiver and dropped in onStop. While
    * it is null, the progress loop and position broadcasts update only the time text.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * Track info dialog state. These fields are written to the instance state and read back in
    * onCreate, so dialog 2 can be rebuilt after recreation.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   /**
    * URI of the last live stream whose status page failed with an HTTP or bad-HTML error. It is
    * written by the stream task's error callback, and isNewBadHtml compares against it so that
    * stream is not fetched again.
    */
   volatile String lastBadHtml;
   /**
    * Item whose info is being loaded for dialog 3. It is saved under GettingTrackInfo, and if it
    * is present after recreation, onCreate treats the dialog as showing.
    */
   AudioItem trackInfoItem;
   /**
    * Loader feeding the track info dialog. It is cancelled when the progress dialog is cancelled
    * and in onDestroy.
    */
   TrackInfoTask2 trackInfoTask;
   /**
    * Cleared when the cache service disconnects.
    */
   private TrackInfoTask metadataTask;

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared checker with the key "material".
      return reachabilityChecker.isReachable(this, "material");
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
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      // The activity title string also serves as the analytics title.
      return getString(R.string.Radio193860_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Candidate parent activities come from an array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onToolbarSwatchReady(int assumedToolbarColor, int toolbarTextColor) {
      // -1 means no toolbar color was assumed, so the controls bar keeps its layout background.
      // The text color is applied either way, and a text color of -1 makes applyThemeColor fall
      // back to the toolbar theme.
      if (assumedToolbarColor != -1) {
         toolbarColor = assumedToolbarColor;
         LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (linearLayout != null) {
            linearLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColor(toolbarTextColor);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code used when the system write-settings screen was opened. Its result
      // code is not used; the permission is checked again instead. If it is now granted and a
      // ringtone request is pending, the storage step follows; otherwise the pending request is
      // dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
               requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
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
    * Builds the controls, restores saved state and then sets up the playlist. An expandable
    * playlist is requested from the playlist manager and arrives later through
    * PlaylistManagerReceiver. A fixed playlist is built from resource arrays right here.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio193860_activity_title);

      // The controls stub is filled with the radio layout. NO_ID keeps the id given in that
      // layout for the inflated root.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         View view = stub.inflate();
         if (view == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // The buttons come from the controls layout inflated just above. Each is looked up only if
      // not already held, and a missing view gets no listener.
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
      // Changes to the adapter content do not change the RecyclerView's own size, so it can skip
      // laying out itself again.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (appNameResId == -1) {
         appNameResId = AppInfo.getAppNameResId(this);
      }
      boolean wasShowingTrackInfo = false;
      // Restores the track info dialog state. A request that was still loading, saved under
      // GettingTrackInfo, also counts as a showing dialog, so the cache age below drops to zero.
      if (savedInstanceState != null) {
         wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = wasShowingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (!wasShowingTrackInfo) {
            wasShowingTrackInfo = trackInfoItem != null;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // The saved title is shown right away, before any service connects.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      Intent intent = getIntent();
      if (intent != null) {
         // The launching intent may ask for a track to start; -1 when the extra is absent.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;
      // The playlist manager may still be working for an earlier instance. In that case its
      // broadcast will deliver the playlist, and no new request is sent from here.
      if (!Radio193860_PlaylistManager.isLoadingOrExpanding(this)) {
         // An expandable playlist is loaded from the cached file, and the refresh action is
         // offered for it. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio193860_track_types, R.array.Radio193860_track_files);
         if (playlistExpandable) {
            needRefresh = true;
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day; this fits in an int before it
            // is widened to long. A track info dialog that is being restored sets the age to 0.
            long cacheAge = 24 * 60 * 60 * 1000;
            if (showingTrackInfo || wasShowingTrackInfo) {
               cacheAge = 0;
            }
            loadPlaylistFromCache(cacheAge);
         } else {
            // A non-expandable playlist is built synchronously from the files, titles,
            // descriptions and types arrays. Its id is the class name, the same id that
            // expandPlaylist uses. Repeat starts OFF and shuffle comes from getPlaylistOrder.
            Playlist.PlaylistBuilder tempPlaylistBuilder = new Playlist.PlaylistBuilder(this);
            tempPlaylistBuilder.path = "Radio193860/radio_playlist_378077_396765_193860";
            Playlist.PlaylistBuilder trackPlaylistBuilder = tempPlaylistBuilder.
                  fromResources(this,
                        R.array.Radio193860_track_files,
                        R.array.Radio193860_track_titles,
                        R.array.Radio193860_track_descriptions,
                        R.array.Radio193860_track_types);
            trackPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            trackPlaylistBuilder.shuffleMode = getPlaylistOrder();
            trackPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
            trackPlaylistBuilder.id = getClass().getName();
            playlist = trackPlaylistBuilder.build();

            // Shows the playlist at once. This is also where a pending autoplay can start if the
            // service is already bound.
            refreshPlaylistView();
         }
      } else {
         // On a fresh start, expandability is computed again. After recreation, the saved
         // PlaylistIsExpandable and NeedRefreshAction values are kept.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio193860_track_types, R.array.Radio193860_track_files);
            needRefresh = playlistExpandable;
         }
         // An expansion in progress shows refresh progress now, or as soon as the menu exists.
         if (Radio193860_PlaylistManager.isExpanding(this)) {
            updateRefreshProgress();
         }
      }
      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadBanner(this, contentAdLayout);

      // Records the display rotation at creation.
      WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
      Display defaultDisplay = windowManager.getDefaultDisplay();
      if (defaultDisplay != null) {
         rotation = defaultDisplay.getRotation();
      }
      // -1 makes applyThemeColor read the primary color of the toolbar theme.
      applyThemeColor(-1);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Reloads the banner into the same container used in onCreate.
      AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Binds the audio and cache services and registers the three local receivers. PLAYER_TYPE 3 is
    * the value this activity uses in every intent it sends and in every assignment of playerType.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playbackType = PodcastPreferences.getPlayerType(this);

      // Skips binding when a bind is already connected or still pending.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent service = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
         service.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
         bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
         // Once the cache service connects, it loads this screen's cache file and the sync task
         // starts.
         cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is registered only after onStop has released the previous one, so the same
      // receiver is not registered twice.
      if (audioServiceReceiver == null) {
         // Player state, now-playing text, position, track change and error broadcasts from the
         // audio service, all handled by AudioServiceReceiver.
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
      if (setRingtoneReceiver == null) {
         // Results of SetRingtoneService, which setAudioAsRingtone starts.
         IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }
      if (playlistManagerReceiver == null) {
         // Answers to the LOAD, SAVE and EXPAND requests sent to the playlist manager.
         IntentFilter filter =
               new IntentFilter("com.mivorio.dev396765.app378077.Radio193860.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio193860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio193860.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio193860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev396765.app378077.Radio193860.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }
      // Uses any audio service reference kept from an earlier binding. Before the first connection
      // it returns at once, and the connection callback refreshes again.
      refreshPlaybackUi();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Saves the list scroll position, playback state and current track on every pause.
    */
   @Override
   protected void onPause() {
      super.onPause();
      savePlaylistState();
      retaining = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onStop() {
      // Writes an expandable playlist through the manager, unless the manager is already saving or
      // expanding it.
      super.onStop();
      if (playlistExpandable && !Radio193860_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      // Cancelling stops the sync loop between items and keeps its result from redrawing the list.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // Undoes a pending bind as well as a completed one. Both flags are reset so that onStart
      // binds again.
      if (serviceBound || serviceBinding) {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // With the title view reference dropped, the next refreshPlaybackUi reads the now-playing
      // text from the service again.
      trackTitleView = null;
      if (currentTimeView != null) {
         // Ends the one-second progress loop and shows the time again, since the blinker may have
         // left it hidden.
         currentTimeView.removeCallbacks(progressUpdater);
         currentTimeView.setVisibility(View.VISIBLE);
      }
      if (blinker != null) {
         blinker.stop();
      }
      // Released so that position updates fall back to the time text until the seek bar is looked
      // up again.
      seekBar = null;
      // Collapses the refresh progress and clears progressWhenReady.
      stopRefreshProgress();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // When returning to an expandable playlist, the manager's last status decides what happens.
      // EXPANDED starts a new expansion, and SAVED reloads the cached file with a one-day limit.
      // Any other status leaves the playlist as it is.
      if (playlistExpandable) {
         AdHelper.reset();

         PlaylistStatus status = Radio193860_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistFromCache(24 * 60 * 60 * 1000);
         }
      }
   }

   @Override
   protected void onDestroy() {
      // Cancels a running track info loader and drops the item and service references before the
      // activity goes away.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Request codes 1 to 3 come from requestStoragePermissionThenSet and match the ringtone,
      // notification and alarm types. An empty grantResults, as for a cancelled request, or a
      // denial sets nothing.
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // The pending request is cleared after every result, including codes passed to the
      // superclass.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      // The item being loaded is saved so that onCreate knows a track info request was in flight.
      if (trackInfoItem != null) {
         bundle.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      bundle.putString("LastBad7Html", lastBadHtml);
      bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read only while the dialog shows. Otherwise the key is left out, and
      // onCreate restores 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      // All dialog fields are saved even when null, and onCreate reads them back unconditionally.
      bundle.putString("TrackInfoTitle", trackInfoTitle);
      bundle.putString("TrackInfoAlbum", trackInfoAlbum);
      bundle.putString("TrackInfoArtist", trackInfoArtist);
      bundle.putString("TrackInfoYear", trackInfoYear);
      bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", trackInfoDescription);
      // The progress, menu and expandability flags let onCreate keep them when the manager is
      // still busy.
      bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      bundle.putBoolean("NeedRefreshAction", needRefresh);
      bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
      bundle.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Inflates radio_list_options_menu, trims it to the current flags, and then hands it to the
    * superclass's three-argument overload.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      MenuItem item;
      // Share is either forced into the toolbar with its icon or removed.
      if (shareAsAction) {
         item = menu.findItem(R.id.share);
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
      // The refresh item is kept only for expandable playlists. A progress request made before the
      // menu existed starts now.
      if (needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            updateRefreshProgress();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // When actionTaken is false, the item also goes to the superclass. This happens for the
      // shuffle items, for repeat items without a playlist, and for unknown ids.
      boolean actionTaken = true;
      int itemId = item.getItemId();
      switch (itemId) {
         case R.id.share:
            // Share text prefers what the service plays: listening_to wraps the now-playing text,
            // followed by a space and the URI for a remote item. Without a service track, it
            // describes the playlist's current item. If nothing remains, it names the app. For
            // example, now-playing "Song" and remote URI U give listening_to("Song") + " " + U.
            String textToShare = "";
            if (audioService != null && audioService.hasTrack()) {
               String trackName = audioService.getNowPlayingText();
               // The no_track placeholder does not count as a title, so only the URI may be
               // shared.
               if (trackName != null && trackName.length() > 0 &&
                     !trackName.equals(getString(R.string.no_track))) {
                  textToShare = getString(R.string.listening_to, trackName);
               }
               AudioItem item2 = audioService.getCurrentItem();
               String trackUri;
               if (item2 != null && item2.isRemote()) {
                  trackUri = item2.uri;
                  if (textToShare.length() > 0) {
                     textToShare += " ";
                  }
                  textToShare += trackUri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem item2 = playlist.getCurrentItem();
               textToShare = describeItem(item2);
            }
            if (textToShare.length() == 0) {
               textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, textToShare);
            startActivity(i);
            break;
         case R.id.refresh:
            // Saves the scroll position before the manager rebuilds the list, then starts the
            // expansion and records the refresh twice, once with the label and once without.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio193860");
            Analytics.trackEvent("Radio", "Refresh", null);
            break;
         case R.id.shuffle_mode_on:
            setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
            actionTaken = false;
            break;
         case R.id.shuffle_mode_off:
            setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            actionTaken = false;
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
               actionTaken = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
               actionTaken = false;
            }
            break;
         case R.id.goto_current_track:
            // Only shows the no_current_track message; the list does not scroll.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
               actionTaken = false;
            }
            break;
         case R.id.stop:
            // Stop is sent as the service's own stop action through startService.
            if (this.audioService != null) {
               Intent stop = new Intent(audioService.getStopAction(), null,
             this, audioService.getClass());
               startService(stop);
            }
            break;
         default:
            actionTaken = false;
      }
      return actionTaken ? true : super.onOptionsItemSelected(item);
   }

   @Override
   public final void onTrackClick(int trackIndex) {
      // Negative indexes are ignored.
      if (trackIndex < 0) {
         return;
      }
      playTrack(trackIndex);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio193860");
   }

   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
      // Group ids carry the action and item ids carry the track index; onContextItemSelected
      // decodes both. Group 6 is track info, 1 ringtone, 2 notification sound, 3 alarm and 4
      // share. An invalid index adds nothing. An item that comes back null gets no info entry but
      // still gets the others.
      if (playlist != null && playlist.isValidIndex(trackIndex)) {
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs telephony; isPhoneCapable is false on a device reporting
         // no phone type.
         if (ringtoneAllowed && isPhoneCapable()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      // Entries without a track index (-1) belong to the superclass.
      if (itemId == -1) {
         return super.onContextItemSelected(item);
      }
      int groupId = item.getGroupId();
      // Track info: the item is stored and progress dialog 3 is shown. onPrepareDialog for dialog
      // 3 then starts the loader, which reads trackInfoItem.
      if (groupId == 6) {
         if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null) {
               selectedItem.type.isLiveStream();
               trackInfoItem = selectedItem;
               showDialog(3);
            }
         }
         return true;
      }
      boolean playStarted = false;
      // Groups 1 to 3 first need write-settings permission and then storage permission. Each step
      // records the request so it can be resumed after the user answers.
      switch (groupId) {
         case 1:
            if (ringtoneAllowed) {
               if (canWriteSettings()) {
                  requestStoragePermissionThenSet(1, itemId);
               } else {
                  requestWriteSettingsThenSet(1, itemId);
               }
            }
            break;
         case 2:
            if (notificationAllowed) {
               if (canWriteSettings()) {
                  requestStoragePermissionThenSet(2, itemId);
               } else {
                  requestWriteSettingsThenSet(2, itemId);
               }
            }
            break;
         case 3:
            if (alarmAllowed) {
               if (canWriteSettings()) {
                  requestStoragePermissionThenSet(3, itemId);
               } else {
                  requestWriteSettingsThenSet(3, itemId);
               }
            }
            break;
         case 4:
            // A selected item is described as in the options-menu share. A missing item or
            // playlist shows an error, and nothing is sent.
            if (shareAllowed) {
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(itemId);
                  if (selectedItem != null) {
                     String textToShare = describeItem(selectedItem);
                     if (textToShare.length() == 0) {
                        textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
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
         // Download and play: the audio service's PLAY intent is wrapped in a PendingIntent and
         // handed to the cache service as the autoplay action, so playback is started through it
         // after the download. Only downloadable items that are not live streams qualify.
         case 11:
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(itemId);
               if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                  // Fresh request codes from IdGenerator keep these PendingIntents distinct.
                  // Otherwise the platform would reuse an existing PendingIntent whose intent
                  // differs only in extras.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = playlist;
                  String title = selectedItem.title;
                  Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY",
                        null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio193860_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                  }
                  // A second PendingIntent carries a LOAD request for this screen's playlist file
                  // and travels inside the play intent.
                  Intent loadIntent = Radio193860_PlaylistManager.createLoadIntent(this, "Radio193860_playlist.json");
                  playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  // Without a PendingIntent, no download starts and an error is shown.
                  if (autoplayIntent == null) {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
                  // A bound cache service takes the call directly. Otherwise a DOWNLOAD intent
                  // with the same URI and autoplay data starts the service.
                  if (audioCacheService != null) {
                     audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                  } else {
                     Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selectedItem.uri);
                     downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoplayIntent);
                     startService(downloadIntent);
                  }
                  playStarted = true;
               }
            }
            break;
         case 12:
            // Queues the download without autoplay, either through the bound service or by a
            // DOWNLOAD intent with AUTOPLAY false.
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(itemId);
               if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.queueDownload(selectedItem.uri);
                     return true;
                  }
                  Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selectedItem.uri);
                  downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                  startService(downloadIntent);
               }
            }
            break;
         case 13:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null) {
               AudioItem selectedItem = playlist.getItem(itemId);
               if (selectedItem != null) {
                  audioCacheService.cancelDownload(selectedItem.uri);
               }
            }
            break;
         case 14:
         // Both groups simply play the track.
         case 15:
            playTrack(itemId);
            playStarted = true;
            break;
         case 16:
            // Pause and stop act only when the chosen row is the service's current track in this
            // same playlist. Autoplay is switched off first.
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
         case 17:
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         case 18:
            // Resets the remembered position to 0. If the row is the service's current track, the
            // player is released first. The list redraws only if something changed. Without a
            // cache service, only the current row counts as a change.
            if (audioService != null && playlist != null) {
               boolean cacheChanged = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.releasePlayer();
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(itemId), 0);
                  }
                  cacheChanged = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(itemId), 0);
                  cacheChanged = true;
               }
               if (cacheChanged) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            // Deletes the cached file through the bound service, or by a DELETE intent when the
            // service is unbound.
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(itemId);
               if (selectedItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCached(selectedItem.uri);
                     return true;
                  }
                  Intent deleteIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selectedItem.uri);
                  startService(deleteIntent);
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }
      // Only starting playback is reported to analytics.
      if (playStarted) {
         getEventName();
         getActivityTitleForAnalytics();
         Analytics.trackEvent("Radio", "Play", "Radio193860");
      }
      return true;
   }

   /**
    * Dialog 2 is the track info dialog, and dialog 3 is the indeterminate progress shown while
    * info loads. The info layout is kept in trackInfoView so onPrepareDialog can fill it.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(this.trackInfoView).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        // Closing with OK or cancel clears showingTrackInfo, so the dialog is not
                        // restored after recreation.
                        Radio193860.this.showingTrackInfo = false;
                     }
                  }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        Radio193860.this.showingTrackInfo = false;
                     }
                  }).create();
         case 3:
            ProgressDialog gettingInfo = new ProgressDialog(this);
            gettingInfo.setMessage(this.getString(R.string.getting_track_info));
            gettingInfo.setIndeterminate(true);
            gettingInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling the progress cancels the loader, forgets the item and removes
                  // dialog 3, so the next showDialog(3) builds and prepares the dialog afresh.
                  if (Radio193860.this.trackInfoTask != null) {
                     Radio193860.this.trackInfoTask.cancel(true);
                     Radio193860.this.trackInfoTask = null;
                     Radio193860.this.trackInfoItem = null;
                     Radio193860.this.removeDialog(3);
                  }
               }
            });
            return gettingInfo;
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Runs each time a managed dialog is shown. For dialog 3 it starts the right loader for the
    * item type; for dialog 2 it fills the layout from the trackInfo fields.
    */
   @Override
   protected void onPrepareDialog(int id, final Dialog dlg) {
      super.onPrepareDialog(id, dlg);
      if (id != 2) {
         if (id == 3) {
            final AudioItem info = this.trackInfoItem;
            if (info != null) {
               // Live streams get their info from the stream's status page.
               if (info.type.isLiveStream()) {
                  // isNewBadHtml is false for a null URI or for the URI that last failed. In that
                  // case the empty info is shown at once, without a request.
                  if (!this.isNewBadHtml(info.uri)) {
                     this.showTrackInfo(info, TrackMetadata2.getEmptyStreamInfo());
                     return;
                  }

                  this.trackInfoItem = info;
                  StreamInfoTask.LoadListener trackInfoListener = new StreamInfoTask.LoadListener() {
                     @Override
                     public void onLoaded(TrackMetadata2 metadata) {
                        // The task parses the status page; a response without stream metadata
                        // gives empty info.
                        Radio193860.this.showTrackInfo(info, metadata);
                     }

                     @Override
                     public void onError(String url, int code) {
                         // Only HTTP and bad-HTML failures are remembered, so the next request for
                         // this URL shows empty info without fetching.
                         if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                             lastBadHtml = url;
                         }
                     }
                  };
                  StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                  this.trackInfoTask = streamInfoTask;
                  streamInfoTask.execute(new String[]{info.uri});
               } else {
                  this.trackInfoItem = info;
                  // Other items use media metadata. The callback clears the loader state, closes
                  // the progress dialog and fills the fields, using empty strings where metadata
                  // is null. The stream status section stays empty.
                  MetadataCallback trackInfoListener = new MetadataCallback() {
                     @Override
                     public void onMetadata(TrackMetadata metadata) {
                        Radio193860.this.trackInfoTask = null;
                        Radio193860.this.trackInfoItem = null;
                        Radio193860.this.removeDialog(3);
                        Radio193860.this.trackInfoTitle = info.title;
                        Radio193860.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                        Radio193860.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                        Radio193860.this.trackInfoYear = metadata != null ? metadata.year : "";
                        Radio193860.this.trackInfoShoutcast = "";
                        Radio193860.this.trackInfoDescription = info.description;
                        Radio193860.this.trackInfoScrollY = 0;
                        Radio193860.this.showingTrackInfo = true;
                        Radio193860.this.showDialog(2);
                        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                     }
                  };
                  // Assets are opened from the app's assets, under the playlist folder when one is
                  // set; for example, folder "radio" and URI "a.mp3" give "radio/a.mp3".
                  if (info.isAsset()) {
                     MetadataLoadTask metadataLoadTask = new MetadataLoadTask(trackInfoListener);
                     this.trackInfoTask = metadataLoadTask;

                     try {
                        String path = info.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                           path = folder + "/" + path;
                        }
                        metadataLoadTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                     } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                           this.handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 Radio193860.this.removeDialog(3);
                                 Radio193860.this.trackInfoTitle = info.title;
                                 Radio193860.this.trackInfoDescription = info.description;
                                 Radio193860.this.trackInfoAlbum = "";
                                 Radio193860.this.trackInfoArtist = "";
                                 Radio193860.this.trackInfoYear = "";
                                 Radio193860.this.trackInfoShoutcast = "";
                                 Radio193860.this.trackInfoScrollY = 0;
                                 Radio193860.this.showingTrackInfo = true;
                                 Radio193860.this.showDialog(2);
                              }
                           });
                        }
                     }
                  } else {
                     // Remote files go to RemoteInfoTask with their URI.
                     RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                     this.trackInfoTask = remoteInfoTask;
                     remoteInfoTask.execute(new String[]{info.uri});
                  }
               }
            } else {
               // With no item to describe, dialog 3 is removed on a later pass of the handler and
               // an error message is shown.
               if (this.handler != null) {
                  this.handler.post(new Runnable() {
                     @Override
                     public void run() {
                        Radio193860.this.removeDialog(3);
                        Toast.makeText(Radio193860.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  });
               }
               Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
         }
      } else if (this.showingTrackInfo && this.trackInfoView != null) {
         // Dialog 2 is filled only while showingTrackInfo is set, and the title falls back to
         // track_has_no_title. Each following section (artist, album, year, stream status,
         // description) shows its heading, divider and text only when its value is non-empty, and
         // hides all three otherwise.
         TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
         if (titleText != null) {
            titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
         }
         View heading = trackInfoView.findViewById(R.id.artist_heading);
         View line = trackInfoView.findViewById(R.id.artist_line);
         TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
         if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
               text.setText(trackInfoArtist);
               text.setVisibility(View.VISIBLE);
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (text != null) {
               text.setVisibility(View.GONE);
            }
         }
         heading = trackInfoView.findViewById(R.id.album_heading);
         line = trackInfoView.findViewById(R.id.album_line);
         text = (TextView) trackInfoView.findViewById(R.id.album_text);
         if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
               text.setText(trackInfoAlbum);
               text.setVisibility(View.VISIBLE);
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (text != null) {
               text.setVisibility(View.GONE);
            }
         }
         heading = trackInfoView.findViewById(R.id.year_heading);
         line = trackInfoView.findViewById(R.id.year_line);
         text = (TextView) trackInfoView.findViewById(R.id.year_text);
         if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
               text.setText(trackInfoYear);
               text.setVisibility(View.VISIBLE);
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (text != null) {
               text.setVisibility(View.GONE);
            }
         }
         heading = trackInfoView.findViewById(R.id.shoutcast_heading);
         line = trackInfoView.findViewById(R.id.shoutcast_line);
         text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
         if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
               text.setText(trackInfoShoutcast);
               text.setVisibility(View.VISIBLE);
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (text != null) {
               text.setVisibility(View.GONE);
            }
         }
         heading = trackInfoView.findViewById(R.id.description_heading);
         line = trackInfoView.findViewById(R.id.description_line);
         text = (TextView) trackInfoView.findViewById(R.id.description_text);
         if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
               text.setText(trackInfoDescription);
               text.setVisibility(View.VISIBLE);
               // The scroll offset is restored after layout by posting to the scroll view, and
               // only when a description is shown.
               final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (text != null) {
               text.setVisibility(View.GONE);
            }
         }
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Called with the stream task's result. Loader state is cleared at once, and the dialog switch
    * runs on the handler. With real stream info, the song title goes below the station title after
    * a blank line, and the stream status gets five lines: online or offline, current and unique
    * listeners, peak, maximum and bitrate. Without it, only the station title is shown.
    */
   private void showTrackInfo(final AudioItem info, final TrackMetadata2 shoutcastStreamInfo) {
      trackInfoTask = null;
      trackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               String shoutcast;
               // Compared by reference with the object that getEmptyStreamInfo returns.
               if (shoutcastStreamInfo != null && shoutcastStreamInfo != TrackMetadata2.getEmptyStreamInfo()) {
                  String newLine = System.getProperty("line.separator");
                  // For example, title "Station" and song "Tune" give "Station", two line
                  // separators, then "Tune".
                  if (shoutcastStreamInfo.getSongTitle().length() > 0) {
                     trackInfoTitle = info.title + newLine + newLine + shoutcastStreamInfo.getSongTitle();
                  } else {
                     trackInfoTitle = info.title;
                  }
                  shoutcast = getString(shoutcastStreamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                        getString(R.string.metadata_current_listeners,
                              shoutcastStreamInfo.currentListeners, shoutcastStreamInfo.uniqueListeners) + newLine +
                        getString(R.string.metadata_peak_listeners,
                              shoutcastStreamInfo.peakListeners) + newLine +
                        getString(R.string.metadata_max_listeners,
                              shoutcastStreamInfo.maxListeners) + newLine +
                        getString(R.string.metadata_bitrate,
                              shoutcastStreamInfo.bitrate);
               } else {
                  trackInfoTitle = info.title;
                  shoutcast = "";
               }
               trackInfoShoutcast = shoutcast;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = info.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               // The analytics label uses isNewBadHtml at the moment the dialog opens.
               Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(info.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
         });
      }
   }

   /**
    * Syncs the title, time, play/pause buttons and progress loop with the service, and does
    * nothing unless the service holds this playlist.
    */
   private void refreshPlaybackUi() {
      if (audioService == null || !isPlayingThisPlaylist()) {
         return;
      }
      if (audioService.hasTrack()) {
         // The title is taken from the service only when the view reference was dropped by onStop
         // or playTrack. Otherwise the broadcasts keep it current.
         if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
         }

         int pos = audioService.getPosition();
         String progress = "0:00";
         // -1 means no position and is shown as 0:00.
         if (pos != -1) {
            progress = TimeFormatter.format(pos);
         }
         setCurrentTimeText(progress);
         // Removing any queued updater before posting keeps a single one-second loop.
         if (audioService.isPlaying() && currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, 1000L);
         }
      } else {
         setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
   }

   private boolean isPlayingThisPlaylist() {
      if (this.audioService != null && this.playlist != null) {
         return this.playlist.isSamePlaylist(this.audioService.getPlaylist());
      } else {
         return false;
      }
   }

   /**
    * A playing service counts only when it plays this playlist. Exactly one of play and pause is
    * made visible when both views exist: pause while playing, play otherwise.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {

      if(isPlaying && isPlayingThisPlaylist())
         isPlaying = true;
      else
         isPlaying = false;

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

   private void setTrackTitle(String title) {
      statusText = title;
      // Looked up lazily and kept until onStop or playTrack clears the reference.
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   private void setCurrentTimeText(String time) {
      // Same lazy lookup as setTrackTitle, but this reference is never cleared.
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(time);
      }

   }

   private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String shuffleOffMessage) {
      // Applies the mode to this activity's playlist and to the service's playlist, which may be
      // the same object. It then stores the mode name under PLAYLIST_MODE, where getPlaylistOrder
      // reads it first. The toast appears only for a non-empty message, so menu calls that pass
      // null stay silent.
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
      }
      Playlist playlist = null;
      if (audioService != null) {
         playlist = audioService.getPlaylist();
      }
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (shuffleOffMessage != null && shuffleOffMessage.length() > 0) {
         showToast(shuffleOffMessage);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode repeatModeOff, String repeatOffMessage) {
      // Sets the mode on the service and on this playlist and stores its name under REPEAT_MODE.
      // The toast follows the same rule as in setPlaylistOrder.
      if (audioService != null) {
         audioService.setRepeatMode(repeatModeOff);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatModeOff;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatModeOff.name());
            editor.commit();
         }
      }
      if (repeatOffMessage != null && repeatOffMessage.length() > 0) {
         showToast(repeatOffMessage);
      }
   }

   private SharedPreferences getPrefs() {
      // Playback modes live in a named preferences file, separate from getPreferences, which holds
      // the list position and player state.
      return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Handles the control buttons. Play, pause and stop need a bound service. Previous and next
    * move this playlist's own cursor when the service is not playing it.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            // Play hands this playlist to the service and starts at its current index, or at index
            // 0 when there is no playlist.
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent play = new Intent(audioService.getPlayAction(), null,
                     Radio193860.this, audioService.getClass());
               int currentTrack = 0;
               if (playlist != null) {
                  currentTrack = playlist.getCurrentIndex();
               }
               play.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", currentTrack);
               play.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
               startService(play);

               getEventName();
               getActivityTitleForAnalytics();
               Analytics.trackEvent("Radio", "Play", "Radio193860");
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent pause = new Intent(audioService.getPauseAction(), null, Radio193860.this, audioService.getClass());
               startService(pause);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent stop = new Intent(audioService.getStopAction(), null, Radio193860.this, audioService.getClass());
               startService(stop);
            }
         } else if (id == R.id.prev) {
            // The service steps only when it plays this playlist. Otherwise the local cursor moves
            // and the rows redraw to show it.
            if (isPlayingThisPlaylist()) {
               Intent previous = new Intent(audioService.getPreviousAction(), null,
                     Radio193860.this, audioService.getClass());
               startService(previous);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               Intent next = new Intent(audioService.getNextAction(), null,
                     Radio193860.this, audioService.getClass());
               startService(next);
            } else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored or derived
            // mode.
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
            // counts as OFF.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               default:
            }
         }
      }
   }

   private Playlist.ShuffleMode getPlaylistOrder() {
      // The stored name wins. Without one, the mode comes from this playlist, then from the
      // service, and SEQUENTIAL is the last fallback. A stored string that is not a ShuffleMode
      // constant makes valueOf throw IllegalArgumentException.
      String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
      if (shuffleMode == null) {
         if (playlist != null) {
            return playlist.shuffleMode;
         }
         if (audioService != null) {
            return audioService.getShuffleMode();
         }
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   private void expandPlaylist() {
      // Expansion is a two-part handoff. A template playlist carrying path, shuffle, repeat and id
      // is placed with the manager, then the EXPAND intent names the resource arrays and the file.
      // The manager is asked to save after expanding, and the answer arrives as PLAYLIST_EXPANDED
      // or ERROR.
      Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio193860.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio193860_PlaylistManager.class);

      Playlist.PlaylistBuilder tempPlaylistBuilder = new Playlist.PlaylistBuilder(this);
      tempPlaylistBuilder.path = "Radio193860/radio_playlist_378077_396765_193860";
      tempPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
      tempPlaylistBuilder.shuffleMode = getPlaylistOrder();
      tempPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
      tempPlaylistBuilder.id = getClass().getName();
      // The template is in place before startService sends the EXPAND request.
      Radio193860_PlaylistManager.setLoadedPlaylist(tempPlaylistBuilder.build());

      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio193860_track_files);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio193860_track_titles);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio193860_track_descriptions);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio193860_track_types);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio193860_playlist.json");
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // Shows refresh progress now, or records the request for when the menu appears.
      updateRefreshProgress();
   }

   private void refreshPlaylistView() {
      // The adapter is created on the first call and given the new playlist afterwards, so the
      // view keeps a single adapter.
      if (recyclerView == null) {
         return;
      }
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter == null) {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio193860));

      } else {
         AudioListAdapter listAdapter = (AudioListAdapter) adapter;
         if (listAdapter != null) {
            listAdapter.setPlaylist(playlist);
         }
      }

      // Scrolls to the top row stored by savePlaylistState, or to 0.
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int topMost = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(topMost);
         }
      }

      // Autoplay needs both a playlist and the service. If either is missing, the request waits
      // for the service connection.
      if (playlist == null || audioService == null) {
         return;
      }
      if (autoPlayTrack >= 0) {
         boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
         // Playback starts only if the service is stopped, or paused on another playlist, so a
         // playing service or one paused on this playlist is left alone. autoPlayTrack is used up
         // either way.
         if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
            playTrack(autoPlayTrack);
         }
         autoPlayTrack = -1;
      } else if (autoPlayPending) {
         boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
            playTrack(0);
         }
      } else {
         return;
      }
      autoPlayPending = false;

   }

   private void updateRefreshProgress() {
      // Expanding the refresh action view shows its progress. With no menu item yet,
      // progressWhenReady keeps the request for onCreateOptionsMenu.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressWhenReady = false;
      } else {
         progressWhenReady = true;
      }
   }

   private void stopRefreshProgress() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   private void loadPlaylistFromCache(long maxAge) {
      // Asks the manager to load the cached playlist file if it is no older than maxAge
      // milliseconds. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
      // makes the receiver start an expansion.
      Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio193860.PlaylistManager.action.LOAD", null,
                                 this, Radio193860_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio193860_playlist.json");
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio193860.PlaylistManager.action.SAVE", null,
                                 this, Radio193860_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio193860_playlist.json");
      // The playlist to write is passed through setLoadedPlaylist; the intent names only the file.
      Radio193860_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }

   private void savePlaylistState() {
      if (layoutManager == null) {
         return;
      }
      // Uses the first fully visible row. NO_POSITION, for example with an empty list, stores 0.
      int topMost = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topMost == RecyclerView.NO_POSITION) {
         topMost = 0;
      }
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putInt("listIndex", topMost);
            // Player state and current index are stored only when a playlist exists.
            if (playlist != null) {
               editor.putString("playerState", playlist.playbackState.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }

   private static String getEventName() {
      // Always returns "radio_event".
      return "Radio".toLowerCase() + "_event";
   }

   private void applyThemeColor(int themeColor) {
      // -1 asks for the toolbar theme's primary color; if the theme attribute is missing, the
      // previous themeColor stays. The alternate color takes the theme's accent, starting from
      // themeColor. Play, pause and stop are tinted with SRC_IN, and the title and time text take
      // themeColor.
      if (themeColor == -1) {
         int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (toolbarThemeAttr != 0) {
            int toolbarTheme = ThemeUtils.getThemeStyle(this, toolbarThemeAttr);
            themeColor = ThemeUtils.getPrimaryColor(toolbarTheme);
            this.themeColor = themeColor;
         }
      } else {
         this.themeColor = themeColor;
      }
      themeAltColor = this.themeColor;
      int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeAttr != 0) {
         int toolbarTheme = ThemeUtils.getThemeStyle(this, toolbarThemeAttr);
         themeAltColor = ThemeUtils.getAccentColor(toolbarTheme, this.themeColor);
      }
      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(this.themeColor);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(this.themeColor);
      }
      imageView = (ImageView) findViewById(R.id.stop);
      if (imageView != null) {
         imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Builds "title (artist, album, year)" from the parts that are present. For example, title
    * "Song", artist "Band" and year "1999" give "Song (Band, 1999)". A shareable item adds a space
    * and its URI, and without a title only the URI is used. A non-empty result is wrapped in the
    * listening_to string; otherwise the result is empty.
    */
   private String describeItem(AudioItem item) {
      String trackDescription = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               title += " (";
               if (hasArtist) {
                  title += artist;
                  if (hasAlbum) {
                     title += ", " + album;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasAlbum) {
                  title += album;
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasYear) {
                  title += year;
               }
               title += ")";
            }
            trackDescription = title;
            if (item.isRemote()) {
               if (trackDescription.length() > 0) {
                  trackDescription += " ";
               }
               trackDescription += item.uri;
            }
         } else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               trackDescription = item.uri;
            }
         }
      }
      return trackDescription.length() > 0 ? getString( R.string.listening_to, trackDescription) : "";
   }

   private boolean isPhoneCapable() {
      TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as capable.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private boolean canWriteSettings() {
      // Before API 23 this permission is granted at install, so it counts as held.
      if (Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   private void requestWriteSettingsThenSet(final int ringtoneType, int trackIndex) {
      // Records the request, then asks the user. OK opens the system write-settings screen for
      // this package with request code 50, which onActivityResult handles. The negative button or
      // cancelling drops the request.
      pendingRequestCode = ringtoneType;
      pendingTrackIndex = trackIndex;
      showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  permIntent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                  startActivityForResult(permIntent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   private void requestStoragePermissionThenSet(final int ringtoneType, final int trackIndex) {
      // Records the request first, since both the rationale dialog and the permission answer
      // arrive later. Without storage permission, the code either explains first or asks at once,
      // using the ringtone type as the request code. With the permission, the ringtone is set now
      // and the request is cleared.
      pendingRequestCode = ringtoneType;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The pending code is read when OK is pressed; it equals ringtoneType
                        // unless another request replaced it in the meantime.
                        ActivityCompat.requestPermissions(Radio193860.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(Radio193860.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  ringtoneType);
         }
      } else {
         // request codes 1-3 map to ringtone, notification and alarm sound
         switch (ringtoneType) {
            case 1:
               setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   private void setAudioAsRingtone(int item, final int ringtoneType) {
      // Checks in this order: external storage mounted, a playlist present, a valid index, not a
      // live stream, and for TYPE_RINGTONE a phone-capable device. Each failure shows its own
      // message and stops.
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         return;
      }
      if (this.playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      AudioItem selectedItem = null;
      if (this.playlist.isValidIndex(item)) {
         selectedItem = this.playlist.getItem(item);
      }
      if (selectedItem == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }
      if (selectedItem.type.isLiveStream()) {
         Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         return;
      }
      if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }
      // SetRingtoneService gets the item, the playlist folder and the type. Its result comes back
      // as a RINGTONE_SET or ERROR broadcast.
      Intent svc = new Intent(this, SetRingtoneService.class);
      svc.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", selectedItem);
      svc.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
      svc.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(svc);
   }

   private String getRingtoneTypeName(int ringtoneType) {
      int resultResId;
      // Only the three RingtoneManager types have names; any other value throws
      // IllegalArgumentException.
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            resultResId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resultResId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resultResId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(resultResId);
   }

   private void playTrack(int trackIndex) {
      // The current index is set before the checks, so the chosen row is marked even when nothing
      // plays.
      if (playlist != null)
         playlist.setCurrentIndex(trackIndex);

      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem listItem = null;
      // The item comes from the adapter. Without it, or without the service, the method stops
      // here.
      if(adapter != null)
         listItem = (AudioItem) adapter.getItem(trackIndex);

      if (listItem == null || audioService == null) {
         return;
      }
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      // Autoplay is switched off before the explicit PLAY intent carrying the track index.
      audioService.setAutoPlay(false);
      Intent stationToPlay = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());

      stationToPlay.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
      startService(stationToPlay);

      // Dropping the title view reference lets refreshPlaybackUi read the new now-playing text.
      trackTitleView = null;

      // If the service is not bound, the same PLAY intent is used to bind it, and the connection
      // callback refreshes the UI. Otherwise the UI is refreshed now.
      if (!serviceBound) {
         serviceBinding = true;
         bindService(stationToPlay, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
         refreshPlaybackUi();
      }
   }

   // Hands the service a newly loaded playlist, keeping its current track and playback state.
   private void updateServicePlaylist(Playlist loadedPlaylist) {
      if (audioService == null || loadedPlaylist == null) {
         return;
      }
      // A service without a playlist simply receives the loaded one.
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
         Playlist.prepare();
         // The receiver has already put the loaded playlist into the playlist field, so a match
         // means no index work is needed. Otherwise only a playlist with the same identity is
         // taken over; for a different one the service keeps its own and the method returns.
         if (!servicePlaylist.matches(playlist)) {
            if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
               return;
            }
            int currentTrack = servicePlaylist.getCurrentIndex();
            // If the service's index is unset or no longer points at its current item, the item is
            // searched for in the loaded list, first as an item and then by URI. For example, a
            // current item that moved from index 4 to 6 in the reload ends up at 6. An index that
            // is not valid is not applied.
            if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null) {
                  currentTrack = loadedPlaylist.indexOf(audioItem);
                  if (currentTrack == -1) {
                     currentTrack = loadedPlaylist.indexOfUri(audioItem.uri);
                  }
               } else {
                  currentTrack = -1;
               }
            }
            if (loadedPlaylist.isValidIndex(currentTrack)) {
               loadedPlaylist.setCurrentIndex(currentTrack);
            }
         }
         // The service's playback state is copied whenever the service had a playlist.
         loadedPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 3;
   }

   /**
    * The binder holds a reference to the cache service. On connect, the service switches to its
    * current file and loads this screen's cache file, and a new sync task compares the list
    * against it. On disconnect, the reference and cacheBound are cleared.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.requestLoad("Radio193860_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Radio193860.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         audioCacheService = null;
         metadataTask = null;
      }
   };

   private boolean isNewBadHtml(String uri) {
      // True only for a non-null URI other than the last failed one, so a null URI is treated like
      // a known failure.
      return uri != null && !uri.equals(lastBadHtml);
   }

   /**
    * On connect, the UI is refreshed, and if the service is paused on this playlist, the time
    * starts blinking. An empty service takes this playlist. A service holding the same playlist
    * lends its instance to the activity and the adapter, so both sides share one current index.
    * Pending autoplay then runs once.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         refreshPlaybackUi();
         if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
               if (blinker != null) {
                  blinker.start();
               }
            }
         }
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(servicePlaylist)) {
               playlist = servicePlaylist;
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Only the bound flag is cleared; the service reference stays until onDestroy.
         serviceBound = false;
      }
   };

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
    * Handles the playlist manager's answers. Loaded and expanded playlists replace this one with
    * repeat OFF and the stored shuffle mode, are synced to the service and shown. A load miss
    * starts an expansion.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev396765.app378077.Radio193860.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field changes, so it compares the service with the
            // previous playlist. A service without a playlist counts as holding it.
            boolean audioServiceHasThisPlaylist = audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
            Playlist loadedPlaylist = Radio193860_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               updateServicePlaylist(playlist);
               refreshPlaylistView();
               // A loaded playlist is written back through the manager. An expanded one is not,
               // since the expansion was requested with SAVE_AFTER_EXPANDING.
               savePlaylist();
               if (audioServiceHasThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               // Repeats the connect-time check: a service paused on this playlist makes the time
               // blink.
               refreshPlaybackUi();
               if (audioService != null && isPlayingThisPlaylist()) {
                  if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                     if (blinker != null) {
                        blinker.start();
                     }
                  }
               }
            }
         } else if ("com.mivorio.dev396765.app378077.Radio193860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable cached file, so the playlist is built afresh.
            expandPlaylist();
         } else if ("com.mivorio.dev396765.app378077.Radio193860.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean audioServiceHasThisPlaylist = audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
            Playlist loadedPlaylist = Radio193860_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               updateServicePlaylist(playlist);
               refreshPlaylistView();
               if (audioServiceHasThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // Progress stops even when no playlist came back.
            stopRefreshProgress();
         } else if ("com.mivorio.dev396765.app378077.Radio193860.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.mivorio.dev396765.app378077.Radio193860.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
            if (status != null) {
               // Only an expansion error ends the refresh progress; save and load errors change
               // nothing here. A status string that is not a PlaylistStatus constant makes valueOf
               // throw.
               switch (PlaylistStatus.valueOf(status)) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshProgress();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Mirrors audio service broadcasts in the controls. Every broadcast is ignored unless the
    * service plays this playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist()) {
            return;
         }
         if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
            intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
            // stateName must name an AudioService.PlaybackState constant; valueOf throws
            // otherwise.
            switch (AudioService.PlaybackState.valueOf(stateName)) {
               // Stopped resets the bar and time, shows play, stops the blinking and clears a real
               // title. The no_track placeholder is left as it is.
               case Stopped:

                  SeekBar seekBar = Radio193860.this.seekBar;
                  if(seekBar == null) {
                     Radio193860.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                     seekBar = Radio193860.this.seekBar;
                  }

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (blinker != null && Radio193860.this.currentTimeView != null) {
                     blinker.stop();
                     Radio193860.this.currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               // Playing restarts the progress loop through refreshPlaybackUi.
               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  if (blinker != null && Radio193860.this.currentTimeView != null) {
                     blinker.stop();
                     Radio193860.this.currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               // Paused starts the blinking of the time text.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;
               // Preparing shows the service's now-playing text and the pause button and resets
               // the position display to zero.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (blinker != null && Radio193860.this.currentTimeView != null) {
                     blinker.stop();
                     Radio193860.this.currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (Radio193860.this.seekBar != null) {
                     Radio193860.this.seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               default:
                  break;
            }
            // Rows redraw after each state change so their indicators follow the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
            // The position goes to the seek bar when one is held, and always to the time text.
            if (seekBar != null) {
               int pos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setCurrentTimeText(TimeFormatter.format(pos));
            } else {
               int pos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
               setCurrentTimeText(TimeFormatter.format(pos));
            }
         } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // An empty text shows no_track. While the service is stopped, a real title on screen
            // is cleared instead of replaced; for example, "Song" on screen and new text "Next"
            // while Stopped leave the title empty.
            String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
            if (nowPlaying == null || nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.no_track);
            } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            }
            setTrackTitle(nowPlaying);
         } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
            // An error replaces the title with the service's message.
            String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Once-a-second position loop. It reposts itself only while the service plays, on the seek bar
    * if one is held and on the time view otherwise, so the loop ends when it does not repost. A
    * position of -1 shows 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {

            SeekBar bar = seekBar;
            if(bar != null) {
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
                  currentTimeView.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Toggles the time text between visible and invisible on each tick. Start and stop come from
    * the connection callback, the playlist receiver and the state broadcasts.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   private void showToast(String message) {
      // Reuses one Toast and sets its text each time; null or empty messages are ignored.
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
    * Both buttons share one click listener, which tells them apart by the which argument. Back or
    * a touch outside the dialog goes to onCancel.
    */
   private void showPermissionRationale(String message, DialogInterface.OnClickListener onResponse, DialogInterface.OnCancelListener onCancel) {
      new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok_button, onResponse)
            .setNegativeButton(R.string.cancel_button, onResponse)
            .setOnCancelListener(onCancel)
            .create()
            .show();
   }

   /**
    * Compares the cache service's entries for this playlist against files on disk and against
    * playback, off the main thread, and redraws the list if anything changed. The playlist and
    * audio service are read once at the start.
    */
   final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
      /**
       * Set by the cache connection before execute; the task reads the activity's fields through
       * it.
       */
      Radio193860 activity;

      @Override
      protected final Boolean doInBackground(Object... params) {
         boolean changed = false;
         Playlist syncPlaylist = this.activity.playlist;
         AudioService currentService = activity.audioService;
         // Without a playlist or a cache service there is nothing to compare and no redraw.
         if (syncPlaylist == null || activity.audioCacheService == null) {
            if (activity.playlist != null) {
               AudioCacheService cacheService = activity.audioCacheService;
               return false;
            }
            return false;
         }
         String storageState = Environment.getExternalStorageState();
         // A read-only mount still lets existing files count.
         boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
               || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
         boolean canDownload = NetworkState.isDownloadAllowed();
         // With an audio service, playback states are updated too; without one, only cached marks
         // and DOWNLOADED entries are checked.
         if (currentService != null) {
            boolean isActiveAndSamePlaylist = syncPlaylist.isSamePlaylist(currentService.getPlaylist());
            // Placeholder current item while the service plays another playlist.
            AudioItem currentItem = AudioItem.empty();
            if (isActiveAndSamePlaylist) {
               currentItem = currentService.getCurrentItem();
            }
            boolean statusChanged = false;
            int trackCount = syncPlaylist.size();
            boolean fileExists;
            for(int current = 0; current < trackCount && !this.isCancelled(); ++current) {
               AudioItem audioItem = syncPlaylist.getItem(current);
               if (audioItem != null) {
                  String itemUri = audioItem.uri;
                  boolean isCurrentItem = audioItem.isSameAs(currentItem);
                  if (this.activity.audioCacheService.hasItem(itemUri)) {
                     CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUri);
                     // An item keeps its cached mark only while storage is readable and while its
                     // file exists. Otherwise the mark is cleared.
                     if (cacheItem.cached) {
                        fileExists = storageReadable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                        if (!fileExists) {
                           this.activity.audioCacheService.setItemCached(itemUri, false);
                           statusChanged = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        // DOWNLOADED with a file becomes cached, and without a file goes back to
                        // NONE; both count as a change.
                        fileExists = storageReadable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
                        if (fileExists) {
                           this.activity.audioCacheService.setItemCached(itemUri, true);
                        } else {
                           this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                        }
                        statusChanged = true;
                     }
                     CacheItem.CacheState state = cacheItem.state;
                     // Queued downloads are queued again when downloads are allowed, for
                     // downloadable items that are not live streams. This alone does not count as
                     // a change.
                     if (canDownload && state == CacheItem.CacheState.QUEUED) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                           this.activity.audioCacheService.queueDownload(audioItem.uri);
                        }
                     } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActiveAndSamePlaylist || !isCurrentItem)) {
                        // PLAYING or STREAMING left on an item that is no longer the service's
                        // current item is set to STOPPED.
                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                        statusChanged = true;
                     }
                  }
                  // The current item's state follows the service: STREAMING or PLAYING while
                  // playing, PAUSED while paused.
                  if (isActiveAndSamePlaylist && isCurrentItem) {
                     if (currentService.isPlaying()) {
                        if (currentService.isStreaming()) {
                           this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                        } else {
                           this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                        }
                        statusChanged = true;
                     } else if (currentService.isPaused()) {
                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                        statusChanged = true;
                     }
                  }
               }
            }
            changed = statusChanged;
         } else {
            // Without a service, only cached marks and DOWNLOADED entries are checked, by the same
            // file rules.
            int trackCount = syncPlaylist.size();
            boolean fileExists;
            String itemUri;
            for(int current = 0; current < trackCount && !this.isCancelled(); ++current) {
               AudioItem audio = syncPlaylist.getItem(current);
               if (audio != null) {
                  itemUri = audio.uri;
                  if (this.activity.audioCacheService.hasItem(itemUri)) {
                     CacheItem item = this.activity.audioCacheService.getCacheItem(itemUri);
                     if (item.cached) {
                        fileExists = storageReadable && this.activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCachedPath(item.fileName))).exists();
                        if (!fileExists) {
                           this.activity.audioCacheService.setItemCached(itemUri, false);
                        } else {
                           // A file that is present leaves the entry unchanged and is not counted.
                           continue;
                        }
                     } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                        fileExists = storageReadable && this.activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCachedPath(item.fileName))).exists();
                        if (fileExists) {
                           this.activity.audioCacheService.setItemCached(itemUri, true);
                        } else {
                           this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                        }
                     } else {
                        continue;
                     }
                     changed = true;
                  }
               }
            }
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Boolean result) {
         boolean modified = result;
         // A cancelled task or an unchanged cache leaves the list as it is.
         if (!this.isCancelled() && modified && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
