/*
 * Shows a radio playlist in a RecyclerView and mirrors the state of a bound audio playback service
 * in play, pause and stop buttons, a title label and a time label. The playlist is built from
 * string-array resources, or, when it is expandable, it is loaded, expanded and saved by a
 * playlist manager service that answers through local broadcasts. onStart binds the playback and
 * cache services and registers three local receivers, and onStop undoes each of these steps. The
 * bound flags and receiver fields must therefore stay in step with those calls. Track context-menu
 * actions send intents to the playback service, call the cache service, set ringtones behind
 * write-settings and storage permission checks, or open a track info dialog filled by background
 * metadata tasks.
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
 * Acts as the click listener for the control buttons and as the adapter's listener for track taps
 * and track context menus. The playlist and audioService fields are shared by the UI callbacks,
 * the broadcast receivers and the background CacheSyncTask.
 */
public class Radio68955 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
  private static boolean defaultEnabled = true;

  /**
   * Each playlist that the manager delivers through PLAYLIST_LOADED or PLAYLIST_EXPANDED gets this
   * repeat mode, which replaces any mode chosen earlier in the menu.
   */
  private static Playlist.RepeatMode defaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Holds one parent checker for all instances. isParentReachable uses it to decide whether the
   * parent activity can be reached.
   */
  private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
  /**
   * -1 means not resolved yet. onCreate fills it once, and the share actions use it to get the app
   * name when no track text is available.
   */
  int appNameResId = -1;
  private int toolbarColor;
  /**
   * A value of -1 means no request is pending. Codes 1, 2 and 3 choose ringtone, notification and
   * alarm. The code and track position wait here through the write-settings screen and the runtime
   * permission dialog, and each outcome resets both to -1.
   */
  private int pendingPermissionCode = -1;
  private int pendingPermissionTrack = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Holds the tint for the control icons and labels. applyToolbarColors replaces it with the
   * theme's primary color or with a body color from the toolbar swatch.
   */
  private int themeColor = 0xdfffffff;
  private int lightThemeColor = 0xdfffffff;
  /**
   * serviceStarting becomes true when a bind is requested and serviceBound becomes true once the
   * connection arrives. onStart binds only when both are false, so no second bind is made while a
   * connection is pending. onStop unbinds if either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  /**
   * Set to true when the bind request is made, not when the connection arrives, so onStart never
   * binds the cache service twice and onStop always unbinds after a request.
   */
  private boolean cacheServiceBound = false;
  /**
   * The flags are read by both onCreateTrackMenu and onContextItemSelected. With their initial
   * values, only the share entry is offered among the sound and share actions.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  /**
   * blinkTimer flips this on each tick so the time label flashes while playback is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Holds the last text passed to setTrackTitle. It is saved and restored across recreation and
   * compared with the no_track placeholder to decide whether to clear the title.
   */
  private String statusText;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * A new task is created on each cache service connection. onStop cancels it and sets the field
   * back to null.
   */
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * The trackInfo fields hold the content of info dialog 2. Each writer fills them before
   * showDialog(2), and they are saved in the instance state so a recreated dialog can show the
   * same text and scroll position.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Holds the track whose info is being fetched. It is non-null while progress dialog 3 is
   * pending, is parcelled into the saved state, and onPrepareDialog reads it to start the fetch.
   */
  AudioItem pendingTrack;
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Holds the running metadata task. Cancelling progress dialog 3 or destroying the activity
   * cancels it, and each completion path sets it back to null.
   */
  TrackInfoTask2 trackInfoTask;
  /**
   * Holds the URL whose stream info load last reported an error. Later info requests for the same
   * live URL skip the network and show empty stream info. It is written by the load listener and
   * read through isNotLastBadHtml.
   */
  volatile String lastBadTrackInfoHtml;
  /**
   * True when the resource arrays describe tracks that need expansion. It switches loading,
   * expanding and saving over to the playlist manager and keeps the refresh action in the menu.
   */
  private boolean playlistExpandable;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The AutoPlayTrack extra, or -1 when it is absent. It is used at most once, either in
   * onServiceConnected or in setupPlaylistAdapter, and it takes precedence over autoPlayFirst.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayFirst;
  /**
   * Null until the options menu is created, and null when the refresh item was removed.
   * startRefreshAnimation then defers the spinner through startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh spinner requested before the menu existed. onCreateOptionsMenu starts it
   * once the item is available. It is saved across recreation.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  boolean showingTrackInfo;

  /**
   * On connect, adopts the service's copy of the playlist if it is the same list, or hands the
   * service this activity's list if the service has none. It then performs any pending auto-play.
   * If the service holds a different non-empty list, neither side is replaced.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName arg0, IBinder binder) {
      // The reference obtained here can be null, which is why each step below checks audioService
      // before using it.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null) {
        // onStop stops the blink, so reconnecting to a service that is paused on this playlist has
        // to start it again.
        if (isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
          if (blinkTimer != null) blinkTimer.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist playlistFromService = audioService.getPlaylist();
        if ((playlistFromService != null) && (playlistFromService.size() != 0)) {
          // Taking the service's own instance means the activity and the service share one current
          // index and playback state, and the adapter is pointed at that same object.
          if (playlist.isSamePlaylist(playlistFromService)) {
            playlist = playlistFromService;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlistFromService);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // Example: an intent with AutoPlayTrack 2 plays track 2 here and resets the field to -1,
        // so a later reconnect does not play it again. autoPlayFirst is cleared in both branches.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * On connect, points the cache service at its data files and starts a CacheSyncTask that
   * compares the cache entries with the current playlist on a worker thread.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName arg0, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.requestLoad("Radio68955_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Radio68955.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheLoader = null;
    }
  };

  private Playlist playlist;
  private TrackInfoTask cacheLoader;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Each tick toggles the visibility of the time label. Code that stops the timer sets the label
   * back to VISIBLE itself, because stopping can leave it hidden.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position and reposts itself every 1000 ms while the service reports playing,
   * so the chain ends on its own after pause or stop. A position of -1 shows 0:00. The runnable
   * posts on the seek bar when one exists, otherwise on the time label.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  /**
   * Parent activity class names come from a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Inflates the controls first so the buttons can be found. It then restores the saved state,
   * reads the auto-play extra, chooses where the playlist comes from, and finally applies the
   * theme colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio68955_activity_title);

    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      // With NO_ID as the inflated id, the inflated root keeps the id declared in the
      // radio_controls layout instead of taking the stub's id.
      musicControlsStub.setLayoutResource(R.layout.radio_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      View controlsView = musicControlsStub.inflate();
      // Hide the stub when nothing was inflated
      if (controlsView == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    // The recycler is used without a null check here and in later methods, so the audio_main
    // layout must contain it. setHasFixedSize tells RecyclerView that adapter changes do not
    // resize the view.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

    boolean trackInfoShown = false;
    // A restored pendingTrack means a track info fetch was running when the activity was
    // destroyed. trackInfoShown then makes the playlist load below use a maximum age of 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) trackInfoShown = true;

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
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;

    // When the manager is idle, an expandable list is loaded from JSON. The maximum age is 0 when
    // track info was showing or being fetched, otherwise 1000*60*60*24 = 86,400,000 ms. A
    // non-expandable list is built at once from four parallel resource arrays.
    if (!Radio68955_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio68955_track_types, R.array.Radio68955_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(showingTrackInfo || trackInfoShown ? 0 : 1000 * 60 * 60 * 24);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68955/radio_playlist_378077_396765_68955";
        Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio68955_track_files, R.array.Radio68955_track_titles, R.array.Radio68955_track_descriptions, R.array.Radio68955_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getPlaylistMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, and refreshPlaylist builds its playlist with the same id and
        // path.
        trackBuilder.id = getClass().getName();
        playlist = trackBuilder.build();

        setupPlaylistAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio68955_track_types, R.array.Radio68955_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio68955_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // The following tells the app to change the volume control buttons
    // events to control the Music Stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layoutContentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadBanner(this, layoutContentAd);

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 asks applyToolbarColors to take the primary color of the toolbar theme.
    applyToolbarColors(-1);
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int bodyColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) layout.setBackgroundColor(this.toolbarColor);
    }
    applyToolbarColors(bodyColor);
  }

  /**
   * The tint comes from the argument or, when the argument is -1, from the toolbar theme's primary
   * color. Because -1 is also opaque white 0xFFFFFFFF, a white body color is treated as a request
   * for the theme color. If the theme attribute resolves to 0, the previous tint (initially
   * 0xdfffffff) is kept.
   */
  private void applyToolbarColors(int themeColor) {
    if (themeColor == -1) {
      int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
      }
    } else {
      this.themeColor = themeColor;
    }
    // lightThemeColor defaults to the tint and becomes the theme's accent color when a toolbar
    // theme is found. The accent call receives the tint as its second argument.
    this.lightThemeColor = this.themeColor;
    int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      this.lightThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), this.themeColor);
    }
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setTextColor(this.themeColor);
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) timeCurrentView.setTextColor(this.themeColor);
    ImageView stopButton = (ImageView)findViewById(R.id.stop);
    if (stopButton != null) stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio68955_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Pins share as an always-shown action, or removes it. Refresh is kept only when
   * needRefreshAction is set, and a spinner requested before the menu existed starts here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuEnabled) {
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

  /**
   * The repeat items only record a mode, which is applied after the switch and only if a playlist
   * exists. The shuffle items leave handled false, so super.onOptionsItemSelected also runs for
   * them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Playlist.RepeatMode repeatMode = null;
    switch (item.getItemId()) {
      case R.id.repeat_mode_all:
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        break;
      case R.id.repeat_mode_off:
        repeatMode = Playlist.RepeatMode.OFF;
        break;
      case R.id.repeat_mode_single:
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.share: {
        // Example: now-playing text T and a remote current item with URI U give listening_to
        // formatted with T, followed by a space and U. The no_track placeholder counts as no text.
        // Without a service track, the playlist's current item is used, and the app name is the
        // final fallback.
        String fullText = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackText = audioService.getNowPlayingText();
          if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
            fullText = getString(R.string.listening_to, trackText);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (fullText.length() > 0) {
              fullText += " ";
            }
            fullText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          fullText = buildListeningText(playlist.getCurrentItem());
        }
        if (fullText.length() == 0) {
          String appName = AppInfo.getAppName(this, appNameResId);
          fullText = getString(R.string.listening_to, appName);
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, fullText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.refresh:
        // The scroll and playback state are saved before the expand request replaces the list.
        savePlaylistState();
        refreshPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Refresh", "Radio68955");
        Analytics.trackEvent("Radio", "Refresh", null);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio68955.this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      default:
        break;
    }
    if (repeatMode != null && playlist != null) {
      setRepeatMode(repeatMode, null);
      handled = true;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    }

    return handled;
  }

  /**
   * Saves the first fully visible row, or 0 when there is none, under listIndex in the activity's
   * own preferences, and setupPlaylistAdapter scrolls back to it. The playback state name and
   * current index are saved with it, and commit writes synchronously.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt("listIndex", listIndex);
          if (playlist != null) {
            ed.putString("playerState", playlist.playbackState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  /**
   * The item id carries the track position and the group id selects the action. An id of -1 goes
   * to super. A group whose flag is off, or whose lookup fails, reaches the final return true and
   * still consumes the event.
   */
  @Override
  public boolean onContextItemSelected(MenuItem context_item) {
    int position = context_item.getItemId();
    if (position == -1) return super.onContextItemSelected(context_item);
    int which = context_item.getGroupId();
    switch (which) {
      // Setting a sound needs the system write-settings permission first. Without it, the round
      // trip through the settings screen resumes in onActivityResult with request code 50.
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
          return true;
        }
        break;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
          return true;
        }
        break;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
          return true;
        }
        break;
      case 4:
      {
        // Builds the share text for the chosen row, not for the playing track. A null playlist or
        // item shows an error toast instead.
        if (shareAllowed) {
          String errorMessage = null;
          String fullText = "";
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              fullText = buildListeningText(item);
              if (fullText.length() == 0) {
                String appName = AppInfo.getAppName(this, appNameResId);
                fullText = getString(R.string.listening_to, appName);
              }
              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, fullText);
            } else {
              errorMessage = getString(R.string.error_could_not_get_selected_item);
            }
          } else {
            errorMessage = getString(R.string.error_no_playlist);
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
            return true;
          }
          if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
          }
        }
        break;
      }
      // Builds the play intent that the cache service receives, either through download() when
      // bound or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent. A pending LOAD intent for the
      // playlist JSON rides along. Live streams and items that cannot be downloaded are skipped.
      case 11:
      {
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(position);
          if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
            int requestId = IdGenerator.next();
            Playlist trackList = playlist;
            String trackName = trackItem.title;
            Intent playerIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, Radio68955.this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
            playerIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            if (trackList != null) {
              playerIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", trackList.id);
            }
            playerIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68955_PlaylistManager.getPrefix());
            if (trackName != null && !trackName.isEmpty()) {
              playerIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", trackName);
            }
            Intent loadIntent = Radio68955_PlaylistManager.createLoadIntent(this, "Radio68955_playlist.json");
            // Fresh request codes from IdGenerator keep getService with flags 0 from returning an
            // earlier matching PendingIntent that carries old extras, because extras are not part
            // of PendingIntent matching.
            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
            playerIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

            PendingIntent pendingPlayerIntent = PendingIntent.getService(this, requestId, playerIntent, 0);
            if (pendingPlayerIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(trackItem.uri, false, true, pendingPlayerIntent);
              } else {
                final Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", trackItem.uri);
                cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingPlayerIntent);
                startService(cacheIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              Analytics.trackEvent("Radio", "Play", "Radio68955");
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      }
      // Queues a download without auto-play, directly when the cache service is bound or through a
      // DOWNLOAD intent with AUTOPLAY false when it is not.
      case 12:
      {
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(position);
          if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.queueDownload(trackItem.uri);
              return true;
            }
            final Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", trackItem.uri);
            cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
            startService(cacheIntent);
            return true;
          }
        }
        break;
      }
      case 13:
      {
        // Cancelling needs the bound cache service, because no intent fallback exists for this
        // action.
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem trackItem = playlist.getItem(position);
          if (trackItem != null) {
            audioCacheService.cancelDownload(trackItem.uri);
            return true;
          }
        }
        break;
      }
      // Stores the item and shows progress dialog 3. onPrepareDialog for id 3 then starts the
      // matching metadata task.
      case 6:
      {
        if (playlist != null) {
          AudioItem trackInfoItem = playlist.getItem(position);
          if (trackInfoItem != null) {
            trackInfoItem.type.isLiveStream();
            pendingTrack = trackInfoItem;
            showDialog(3);
          }
        }
        break;
      }
      case 14:
      case 15:
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68955");
        return true;
      // Pause, and stop in the next group, act only when the service holds this playlist and the
      // position is its current track. Otherwise the case breaks and the method returns true with
      // no action.
      case 16:
        if ((audioService != null) && (playlist != null)) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPauseAction(), null, Radio68955.this, audioService.getClass());
            startService(playIntent);
            return true;
          }
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null)) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio68955.this, audioService.getClass());
            startService(stopIntent);
            return true;
          }
        }
        break;
      // Resets the stored playback progress of the track to 0. If it is the track currently
      // loaded, the player is released first, and the list is redrawn so the row shows the reset.
      case 18:
        if ((audioService != null) && (playlist != null)) {
          boolean needNotify = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.releasePlayer();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            needNotify = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            needNotify = true;
          }
          if (needNotify) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 19:
      {
        // Deletes the cached file through the bound cache service, or through a DELETE intent when
        // the service is not bound.
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(position);
          if (trackItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(trackItem.uri);
              return true;
            }
            final Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", trackItem.uri);
            startService(cacheIntent);
            return true;
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(context_item);
    }
    return true;
  }

  /**
   * Sets the playlist index first, so without a service reference only the selection changes. The
   * adapter must exist because the item is looked up through it. The service receives the playlist
   * and a play intent with the index, and it is bound here if no binding exists yet.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem trackItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
    if ((trackItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      // updatePlaybackUi sets the title only when trackTitleView is null, so clearing it forces
      // the new track's title to be read from the service. setTrackTitle finds the view again.
      trackTitleView = null;
      if (!serviceBound) {
        serviceStarting = true;
        bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * The year field fills the third slot. For example, title "Song", album "A", artist "B" and year
   * "1999" give "Song (A, B, 1999)". Artist alone gives "Song (B)", and a link appends its uri
   * after a space. With no title, the uri is the whole text. With neither, the result is empty.
   */
  private String buildListeningText(AudioItem audioItem) {
    String trackText = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0)) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String desc = audioItem.year;
        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveDesc = (desc != null) && (desc.length() > 0);
        if (haveAlbum || haveArtist || haveDesc) {
          title += " (";
          if (haveAlbum) {
            title += album;
            if (haveArtist) {
              title += ", " + artist;
            }
            if (haveDesc) {
              title += ", " + desc;
            }
          } else if (haveArtist) {
            title += artist;
            if (haveDesc) {
              title += ", " + desc;
            }
          } else if (haveDesc) {
            title += desc;
          }
          title += ")";
        }
        if (audioItem.isRemote()) {
          trackText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
        } else {
          trackText = title;
        }
      } else {
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          trackText = audioItem.uri;
        }
      }
    }
    // An empty result stays empty instead of being wrapped in listening_to, which lets callers
    // test its length and fall back to the app name.
    return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
  }

  /**
   * Does nothing unless the service is on this playlist. removeCallbacks comes before postDelayed
   * so repeated calls do not start a second polling chain.
   */
  private void updatePlaybackUi() {
    if ((audioService != null) && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying() && (timeCurrentView != null)) {
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Every UI update from the service passes through this check, so broadcasts and state from
   * another playlist leave this screen unchanged.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null)
            && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onClick(View v) {
    if (v == null) return;
    switch (v.getId()) {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Plays the playlist's current index, or 0 when there is no playlist.
          playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio68955");
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case R.id.prev:
        // When the service is on this playlist, previous and next go to the service. Otherwise
        // only the local selection moves, and the list is redrawn without starting playback.
        if (isPlayingThisPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next:
        if (isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.indicator_shuffle:
        // The toggle reads the preference-backed mode, so it flips what was last stored, not just
        // the local playlist's mode.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          final String message = getString(R.string.audio_shuffle_is_on);
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
        } else {
          final String message = getString(R.string.audio_shuffle_is_off);
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
        }
        break;
      case R.id.indicator_repeat:
        // A null playlist or repeat mode counts as OFF, and each tap moves one step through OFF,
        // ONE_TRACK, ALL_TRACKS and back to OFF.
        Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (currentRepeatMode) {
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
      default:
        break;
    }
  }

  /**
   * Applies the mode to the service and the local playlist, then stores its name under REPEAT_MODE
   * in the shared audio preferences. The toast appears only when a non-empty message is given, so
   * menu calls that pass null stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.repeatMode = repeatMode;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", repeatMode.name());
        ed.commit();
      }
    }
    showToast(message);
  }

  /**
   * Both the local playlist and the service's playlist are updated, because they can be different
   * objects when the service holds another list. The stored PLAYLIST_MODE is what getPlaylistMode
   * returns first from then on.
   */
  private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = playlistMode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) servicePlaylist.shuffleMode = playlistMode;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("PLAYLIST_MODE", playlistMode.name());
        ed.commit();
      }
    }
    showToast(message);
  }

  /**
   * This named preference file is separate from the getPreferences file where savePlaylistState
   * keeps the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Precedence is the stored PLAYLIST_MODE name, then the playlist's mode, then the service's
   * mode, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name matches no
   * constant.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    String stored = getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode playlistMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          playlistMode = audioService.getShuffleMode();
        } else {
          playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return playlistMode;
  }

  /**
   * One Toast instance is reused, so a new message replaces the text of the previous one. Null or
   * empty messages show nothing.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setTimeText(String currentTime) {
    if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) timeCurrentView.setText(currentTime);
  }

  /**
   * statusText is updated even when the view cannot be found, so the text still goes into the
   * saved state.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(trackTitle);
  }

  /**
   * The pause button shows only when the service is playing this playlist. Example: if isPlaying
   * is true but the service is on another list, present is false and the play button stays
   * visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean present = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (present)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (present)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Binds the playback service with a START action and player type 3, and binds the cache service.
   * Each receiver is registered only when its field is null, which onStop restores. The final
   * updatePlaybackUi only has an effect when a service reference from an earlier connection is
   * still held.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent startIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
      bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      cacheServiceBound = true;
      Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68955.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68955.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68955.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
    }
    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. Then it
   * cancels the cache task, unbinds both services, unregisters all three receivers, and stops
   * polling, blinking and the refresh spinner.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio68955_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || serviceStarting) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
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
    // The progress updates and the blink stop here; onStart and onServiceConnected start them
    // again.
    if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
      timeCurrentView.setVisibility(View.VISIBLE);
    }
    if (blinkTimer != null) blinkTimer.stop();
    // Clearing the cached views makes the next title update read the title again. The seek bar is
    // looked up again only by the Stopped broadcast handler.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Cancels any running metadata task before the activity goes away, so its callback does not show
   * dialogs for a destroyed activity.
   */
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

  @Override
  protected void onPause() {
    // Saves the scroll position and current track each time the activity leaves the foreground.
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * For expandable lists, rereads the manager's status on restart. EXPANDED triggers a new
   * expansion, SAVED reloads JSON up to 86,400,000 ms old, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Radio68955_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(1000 * 60 * 60 * 24);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys match the reads in onCreate. The scroll offset is taken only while the info dialog is
   * showing and its view exists, otherwise the last stored trackInfoScrollY is kept.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrack != null) outState.putParcelable("GettingTrackInfo", pendingTrack);
    outState.putString("LastBad7Html", lastBadTrackInfoHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Dialog 2 inflates the info view and keeps it in trackInfoView for onPrepareDialog and
   * onSaveInstanceState, and both of its exits clear showingTrackInfo. Dialog 3 is the fetch
   * progress. Cancelling it cancels and removes the task and the dialog, but only when a task is
   * running.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog infoDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                       showingTrackInfo = false;
                     }})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                      showingTrackInfo = false;
                    }})
                .create();
        return infoDialog;
      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface arg0) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(3);
            }
          }
        });
        return progress;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Each optional field shows its heading, separator and text only when the value is
        // non-empty, otherwise all three are hidden. A missing title shows the track_has_no_title
        // string.
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            String title = getString(R.string.track_has_no_title);
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              title = trackInfoTitle;
            }
            titleView.setText(title);
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistView != null) artistView.setVisibility(View.GONE);
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumView != null) albumView.setVisibility(View.GONE);
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearView != null) yearView.setVisibility(View.GONE);
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog lays out the new text. It is
                // done only when a description exists, because that is the only case where the
                // text can overflow.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionView != null) descriptionView.setVisibility(View.GONE);
          }
        }
        break;
      case 3:
        // The fetch starts when dialog 3 is prepared. A live stream whose URL last failed gets
        // empty stream info without a network call. Other live streams use StreamInfoTask, assets
        // use MetadataLoadTask, and other remote items use RemoteInfoTask.
        final AudioItem trackItem = pendingTrack;
        if (trackItem != null) {
          if (trackItem.type.isLiveStream()) {
            if (isNotLastBadHtml(trackItem.uri)) {
              pendingTrack = trackItem;
              StreamInfoTask.LoadListener trackInfoLoadListener = new StreamInfoTask.LoadListener() {
                  @Override
                  public void onLoaded(TrackMetadata2 tags) {
                  showTrackInfo(trackItem, tags);
                  }

                  @Override
                  public void onError(String url, int code) {
                      lastBadTrackInfoHtml = url;
                  }
              };
              StreamInfoTask task = new StreamInfoTask(trackInfoLoadListener);
              trackInfoTask = task;
              task.execute(new String[] {trackItem.uri});
            } else {
              showTrackInfo(trackItem, TrackMetadata2.getEmptyStreamInfo());
            }
          } else {
            pendingTrack = trackItem;
            // Fills the dialog from the loaded tags, using empty strings when metadata is null.
            // The description comes from the playlist item, and the shoutcast section is blanked
            // because it applies only to live streams.
            MetadataCallback trackInfoLoadListener = new MetadataCallback() {
                @Override
                public void onMetadata(TrackMetadata metadata) {
                    trackInfoTask = null;
                    pendingTrack = null;
                    removeDialog(3);
                    trackInfoTitle = trackItem.title;
                    trackInfoArtist = metadata != null ? metadata.artist : "";
                    trackInfoAlbum = metadata != null ? metadata.album : "";
                    trackInfoYear = metadata != null ? metadata.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                }
            };
            if (trackItem.isAsset()) {
              MetadataLoadTask task = new MetadataLoadTask(trackInfoLoadListener);
              trackInfoTask = task;
              try {
                String uri = trackItem.uri;
                // Example: folder f and URI a.mp3 open the asset f/a.mp3. A null or empty folder
                // leaves the URI unchanged.
                String folder = playlist != null ? playlist.folder : null;
                if ((folder != null) && !"".equals(folder)) {
                  uri = folder + "/" + uri;
                }
                AssetFileDescriptor asset = getAssets().openFd(uri);
                task.execute(new AssetFileDescriptor[] {asset});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrack = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(trackItem, TrackMetadata2.getEmptyStreamInfo());
                    }
                  });
                }
              }
            } else {
              RemoteInfoTask task = new RemoteInfoTask(trackInfoLoadListener);
              trackInfoTask = task;
              task.execute(new String[] {trackItem.uri});
            }
          }
        } else {
          // With no pending track, the dialog is removed in a posted runnable, so removal runs
          // after this prepare call returns.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                pendingTrack = null;
                removeDialog(3);
              }
            });
          }
          Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
    }

  }

  /**
   * A null URL returns false, so a live item without a URI takes the empty stream info path.
   */
  private boolean isNotLastBadHtml(String url) {
    return (url != null) && !url.equals(lastBadTrackInfoHtml);
  }

  /**
   * Needs the bound cache service to turn a cache file name into a path, so it returns false
   * whenever that service is not bound.
   */
  private boolean cachedFileExists(String path) {
    return (audioCacheService != null) && (path != null) && (path.length() > 0)
            && new File(audioCacheService.getCachedPath(path)).exists();
  }

  /**
   * Clears the task and pending track at once, but posts the dialog work. The empty info value is
   * compared by reference to getEmptyStreamInfo(). For real info, the song title goes after two
   * line separators and the shoutcast section lists status, listeners, peak, maximum and bitrate.
   */
  private void showTrackInfo(final AudioItem trackItem, final TrackMetadata2 streamInfo) {
    trackInfoTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          if ((streamInfo != null) && (streamInfo != TrackMetadata2.getEmptyStreamInfo())) {
            String lineSeparator = System.getProperty("line.separator");
            String currentTitle = trackItem.title;
            if (streamInfo.getSongTitle().length() > 0) {
              trackInfoTitle = currentTitle + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
              trackInfoTitle = currentTitle;
            }
            String status = getString(streamInfo.status != 0  ? R.string.metadata_status_online : R.string.metadata_status_offline);
            status += lineSeparator;
            status += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
            status += lineSeparator;
            status += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
            status += lineSeparator;
            status += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            status += lineSeparator;
            status += getString(R.string.metadata_bitrate, streamInfo.bitrate);
            trackInfoShoutcast = status;
          } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          String trackUri = trackItem.uri;
          // The analytics label records whether this URL matches the last one whose load failed.
          String label = isNotLastBadHtml(trackUri) ? "Valid 7.html" : "Invalid 7.html";
          Analytics.trackEvent("Radio", "Show Track Info", label);
        }
      });
    }
  }

  /**
   * Before API 23 there is no runtime write-settings check, so it returns true there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Returns true when no TelephonyManager is available. Only a phone type of NONE counts as
   * lacking phone service.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(android.content.Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Saves the request, then asks for confirmation. OK opens the system write-settings screen for
   * this package with request code 50, and cancel or back clears the pending values.
   */
  private void requestWriteSettingsPermission(int permissionCode, int index) {
    pendingPermissionCode = permissionCode;
    pendingPermissionTrack = index;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
      }
    });
  }

  /**
   * The permission is checked again instead of reading resultCode, because that screen's result
   * does not report the grant. Only a pending code and track together continue to the storage
   * step.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if ((pendingPermissionCode != -1) && (pendingPermissionTrack != -1)) {
            requestStoragePermissionAndSet(pendingPermissionCode, pendingPermissionTrack);
          }
        } else {
          pendingPermissionCode = -1;
          pendingPermissionTrack = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The permission code is also the runtime request code, so onRequestPermissionsResult can tell
   * which sound to set. The track position waits in pendingPermissionTrack until then.
   */
  private void requestStoragePermissionAndSet(int permissionCode, int index) {
    pendingPermissionCode = permissionCode;
    pendingPermissionTrack = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
           switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The pending code doubles as the runtime request code, which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(Radio68955.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  pendingPermissionCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          permissionCode);
      }
    } else {
      // With storage already granted, the sound is set at once. Codes 1, 2 and 3 become the RingtoneManager
      // types ringtone, notification and alarm, the values getRingtoneTypeName accepts.
      switch (pendingPermissionCode) {
        case 1:
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionCode = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * The pending values are cleared after every result, including codes handed to super, so a
   * denial cannot leave a stale request behind.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
                                         int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionCode = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument. Back or outside
   * touches reach the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
    alertBuilder.setMessage(message).setPositiveButton(R.string.ok_button, clickListener).setNegativeButton(R.string.cancel_button, clickListener).setOnCancelListener(cancelListener);
    AlertDialog alert = alertBuilder.create();
    alert.show();
  }

  /**
   * Requires mounted external storage, a valid index, a track that is not a live stream and, for
   * ringtones only, phone service. It then hands the item, its folder and the type to
   * SetRingtoneService, and every failed check shows a toast naming the sound type.
   */
  private void setRingtoneFromItem(int position, int ringtoneType) {
    String externalStorageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      if (playlist != null) {
        String errorText = null;
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
          if (!item.type.isLiveStream()) {
            // A ringtone needs telephony. Notification and alarm sounds do not.
            if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              return;
            }
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
            return;
          } else {
            errorText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
          }
        } else {
          errorText = getString(R.string.error_could_not_get_selected_item);
        }
        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
      } else {
        String errorText = getString(R.string.error_no_playlist);
        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
      }
    } else {
      String errorText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types are valid. Any other type throws, so callers must map codes through the
   * switches above.
   */
  private String getRingtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Expands the refresh item's action view to show progress. Without the item, the request is
   * stored and replayed from onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * The manager answers with PLAYLIST_LOADED when the file is recent enough, or
   * PLAYLIST_NOT_LOADED, which makes the receiver expand from the resources.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68955.PlaylistManager.action.LOAD", null, this, Radio68955_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68955_playlist.json");
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * Creates the adapter once and only repoints it afterwards, then scrolls to the saved row.
   * Auto-play runs only when the service is stopped, or paused on another list, so a track already
   * playing is never interrupted. autoPlayTrack is cleared even when it does not play, and the
   * early return keeps autoPlayFirst unchanged.
   */
  private void setupPlaylistAdapter() {
    if (recyclerView == null) return;
    // specify an adapter
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68955));
    } else {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
    if (sharedPref != null) {
      int listIndex = sharedPref.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isOurs)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayFirst) {
        boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isOurs)) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayFirst = false;
    }
  }

  /**
   * The manager's current playlist is set to one built with this screen's path, id and modes,
   * without the resource arrays, which travel as ids in the intent. SAVE_AFTER_EXPANDING makes the
   * manager store the result, and the spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
   * arrives.
   */
  private void refreshPlaylist() {
    Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68955.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68955_PlaylistManager.class);
    Playlist.PlaylistBuilder summaryBuilder = new Playlist.PlaylistBuilder(this);
    summaryBuilder.path = "Radio68955/radio_playlist_378077_396765_68955";
    summaryBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    summaryBuilder.shuffleMode = getPlaylistMode();
    summaryBuilder.repeatMode = Playlist.RepeatMode.OFF;
    summaryBuilder.id = getClass().getName();
    Radio68955_PlaylistManager.setCurrentPlaylist(summaryBuilder.build());
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68955_track_files);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68955_track_titles);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68955_track_descriptions);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68955_track_types);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68955_playlist.json");
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * The manager reads the playlist to save from its static current playlist, so that must be set
   * before the SAVE intent is sent.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68955.PlaylistManager.action.SAVE", null, this, Radio68955_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68955_playlist.json");
    Radio68955_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout layoutContentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadBanner(this, layoutContentAd);
  }

  /**
   * Negative indexes from the adapter are ignored.
   */
  @Override
  public void onTrackClick(int trackIndex) {
    if (trackIndex < 0) return;
    playTrack(trackIndex);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio68955");
  }

  /**
   * Each entry uses the track index as its item id and the action code as its group, which
   * onContextItemSelected reads back. The ringtone entry also needs phone service.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
    if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
      AudioItem selectedItem = playlist.getItem(trackIndex);
      if (selectedItem != null) {
        menu.setHeaderTitle(selectedItem.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasPhoneService()) {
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

  /**
   * Ignores every broadcast unless the service is on this playlist. STATE_CHANGED drives buttons,
   * time and blink, and then redraws the rows. POSITION_CHANGED updates the time,
   * NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows the message in the title line.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean ourPlaylist = isPlayingThisPlaylist();
      if (!ourPlaylist) return;
      if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
        intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
        // valueOf throws IllegalArgumentException when the state extra names no constant and
        // NullPointerException when it is missing.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Stopped:
            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if ((blinkTimer != null) && (timeCurrentView != null)) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            // On stop, a real title is cleared, while the no_track placeholder is left in place.
            if ((statusText != null)  && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // The pause button is shown as soon as preparing starts, before the first position
            // arrives.
            updatePlayPauseButtons(true);
            if ((blinkTimer != null) && (timeCurrentView != null)) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if ((blinkTimer != null) && (timeCurrentView != null)) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) blinkTimer.start();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no_track placeholder. While stopped, any new text is replaced by
        // an empty title unless the current title is already the placeholder.
        if ((message == null) || (message.length() == 0)) {
          message = getString(R.string.no_track);
        } else if ((audioService != null)
                && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
          message = "";
        }
        setTrackTitle(message);
      } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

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
   * For LOADED and EXPANDED, the new list replaces the current one, gets the default repeat mode
   * and the stored shuffle mode, is synced with the service and shown. LOADED also saves it again,
   * and EXPANDED stops the spinner. NOT_LOADED falls back to expanding from the resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev396765.app378077.Radio68955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This check must run before the playlist field is replaced, because it compares the
        // service's list with the old one. A service with no playlist counts as ours.
        boolean isOurPlaylist = (audioService != null)
                                          && ((audioService.getPlaylist() == null)
                                          || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = defaultRepeatMode();
        Playlist.ShuffleMode playlistMode = getPlaylistMode();
        Playlist newTracks = Radio68955_PlaylistManager.getCurrentPlaylist();
        if (newTracks != null) {
          playlist = newTracks;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          syncPlaylist(playlist);
          setupPlaylistAdapter();
          savePlaylist();
          if (isOurPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if (audioService != null) {
            if (isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
              if (blinkTimer != null) blinkTimer.start();
            }
          }
        }
      } else if ("com.mivorio.dev396765.app378077.Radio68955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        refreshPlaylist();
      } else if ("com.mivorio.dev396765.app378077.Radio68955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isOurPlaylist = (audioService != null)
                                          && ((audioService.getPlaylist() == null)
                                          || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = defaultRepeatMode();
        Playlist.ShuffleMode playlistMode = getPlaylistMode();
        Playlist newTracks = Radio68955_PlaylistManager.getCurrentPlaylist();
        if (newTracks != null) {
          playlist = newTracks;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          syncPlaylist(playlist);
          setupPlaylistAdapter();
          if (isOurPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      } else if ("com.mivorio.dev396765.app378077.Radio68955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev396765.app378077.Radio68955.PlaylistManager.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
        if (message != null) {
          // valueOf throws if the status name is unknown. Only ERROR_EXPANDING changes the UI, by
          // stopping the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(message);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Moves the service's current track into the new list when both lists have the same identity but
   * different content. If the identities differ, it returns before handing the list over. Callers
   * have already assigned the field playlist, so matches compares against the new list.
   */
  private void syncPlaylist(Playlist newTracks) {
    if ((audioService != null) && (newTracks != null)) {
      Playlist serviceTracks = audioService.getPlaylist();
      if (serviceTracks != null) {
        Playlist.prepare();
        if (!serviceTracks.matches(playlist)) {
          if (!serviceTracks.isSamePlaylist(newTracks)) {
            return;
          }
          // Find the service's current track in the new playlist
          int trackIndex = serviceTracks.getCurrentIndex();
          // Example: if service index 3 still holds the playing item, 3 is kept. If it does not,
          // the playing item is searched for in the new list, first by item and then by URI, and
          // an index of -1 leaves the new list's index unchanged.
          if (trackIndex == -1 || !AudioItem.areSame(serviceTracks.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              trackIndex = newTracks.indexOf(currentTrack);
              if (trackIndex == -1) {
                trackIndex = newTracks.indexOfUri(currentTrack.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (newTracks.isValidIndex(trackIndex)) {
            newTracks.setCurrentIndex(trackIndex);
          }
        }
        // Copies the service's playback state so rows drawn from the new list show the right
        // state.
        newTracks.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newTracks);
      audioService.playerType = 3;
    }
  }

  /**
   * Checks the cache service's entries against the files on disk and the service's playback on a
   * worker thread, and reads the activity's fields directly. It returns whether any entry changed,
   * and onPostExecute then redraws the list. The loops test isCancelled on each track, so the
   * cancel in onStop stops them between tracks.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio68955 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      AudioService currentService = activity.audioService;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        String storageState = Environment.getExternalStorageState();
        // A read-only mount is also accepted because this task only tests whether files exist.
        boolean storageOK = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (currentService != null) {
          boolean ourPlaylist = currentPlaylist.isSamePlaylist(currentService.getPlaylist());
          // When the service plays another list, ourPlaylist is false, so every PLAYING or
          // STREAMING entry is reset to STOPPED and the status update at the end of the loop is
          // skipped.
          AudioItem currentTrack = ourPlaylist ? currentService.getCurrentItem() : AudioItem.empty();
          int trackCount = currentPlaylist.size();
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
            AudioItem trackItem = currentPlaylist.getItem(trackIndex);
            if (trackItem != null) {
              String uri = trackItem.uri;
              boolean ourTrack = trackItem.isSameAs(currentTrack);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  // A cached entry whose file is gone, or whose storage is not mounted, is marked
                  // uncached. A DOWNLOADED entry that is not yet marked cached becomes cached if
                  // its file exists, and is reset to NONE if it does not.
                  if (!(storageOK && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemCached(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageOK && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemCached(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // QUEUED entries are handed to the download queue again when downloads are
                // allowed. Entries still marked playing or streaming that are not the service's
                // current track become STOPPED.
                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                  if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    activity.audioCacheService.queueDownload(trackItem.uri);
                  }
                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                        && (!ourPlaylist || !ourTrack)) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING while playing and PAUSED
              // while paused. Any other state leaves its entry as set above.
              if (ourPlaylist && ourTrack) {
                if (currentService.isPlaying()) {
                  activity.audioCacheService.setItemStatus(uri, currentService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  changed = true;
                } else if (currentService.isPaused()) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service reference, only the file existence checks run.
          int trackCount = currentPlaylist.size();
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
            AudioItem trackItem = currentPlaylist.getItem(trackIndex);
            if (trackItem != null) {
              String uri = trackItem.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (!(storageOK && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemCached(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageOK && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemCached(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (currentPlaylist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {}

    @Override
    protected void onPostExecute(Object changed) {
      // A cancelled task skips the redraw, so a task stopped by onStop does not touch the adapter.
      if (!isCancelled()) {
        if (((Boolean)changed) && (activity.recyclerView != null)) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
