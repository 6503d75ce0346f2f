/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService tracking downloads. onCreate builds the playlist straight from
 * resource arrays, or asks Radio68966_PlaylistManager to load or expand it; that manager's results
 * come back as local broadcasts to PlaylistManagerReceiver, which swaps in the new playlist and
 * hands it to the service. onStart binds both services and registers the receivers, and onStop
 * undoes all of it, so every callback must allow audioService, views and the menu item to be
 * missing. Service broadcasts and a one-second poll keep the title, time label, seek bar and
 * play/pause buttons current. Per-track context menus share tracks, manage downloads, show a
 * track-info dialog and set ringtones through a two-stage permission flow.
 */
package com.mivorio.dev396765.app378077;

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

public class Radio68966
        extends MivorioActivity
        implements View.OnClickListener,
                   AudioListAdapter.TrackClickListener,
                   AudioListAdapter.TrackMenuListener
{
    /**
     * The shuffle and repeat keys live in the AUDIO_PREFS file reached through
     * getPlayerPreferences. The current-track and player-state keys go into the activity's own
     * preferences, written by savePlaylistPosition next to the "listIndex" scroll position.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * onStart registers SetRingtoneReceiver for exactly these two local-broadcast actions, and
     * onStop unregisters it.
     */
    private static final String ACTION_SET_RINGTONE = "com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR";

    /**
     * onCreateTrackMenu adds each entry with the action as its group id and the playlist index as
     * its item id, and onContextItemSelected reads both back that way. The ids must stay distinct,
     * because the switch there tells actions apart by group id alone. onCreateTrackMenu adds
     * groups 6, 1, 2, 3 and 4; onContextItemSelected also handles the rest.
     */
    private static final int CONTEXT_MENU_ACTION_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ACTION_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_ACTION_SHARE = 4;
    private static final int CONTEXT_MENU_ACTION_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ACTION_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ACTION_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ACTION_PLAY = 14;
    private static final int CONTEXT_MENU_ACTION_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_ACTION_PAUSE = 16;
    private static final int CONTEXT_MENU_ACTION_STOP = 17;
    private static final int CONTEXT_MENU_ACTION_RESET = 18;
    private static final int CONTEXT_MENU_ACTION_DELETE = 19;

    /**
     * These ids go through the managed showDialog, onCreateDialog and onPrepareDialog calls.
     * DIALOG_GETTING_TRACK_INFO shows a spinner and starts the fetch, and DIALOG_TRACK_INFO shows
     * the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each request code also picks the sound type. applyRingtoneWithPermission and
     * onRequestPermissionsResult both map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
     * TYPE_ALARM, so the numbers and the mapping must change together. REQUEST_CODE_WRITE_SETTINGS
     * is the startActivityForResult code that onActivityResult waits for.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Every time this activity hands a playlist or a play request to the service, it sets this
     * value as audioService.playerType or sends it as the PLAYER_TYPE extra.
     */
    private static final int PLAY_MODE_FROM_RADIO = 3;
    private static final String AUDIO_PREFS = "com.mivorio.dev396765.app378077.AudioActivity";

    // Intent extra key names
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM";
    /**
     * setRingtone puts the selected AudioItem, the playlist folder and the RingtoneManager type
     * under these three keys in the intent that starts SetRingtoneService.
     */
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE";

    // Instance state keys
    private static final String STATE_AUDIOITEM = "GettingTrackInfo";
    /**
     * onSaveInstanceState writes these keys and onCreate reads them back. Keeping the key strings
     * fixed matters, because saved bundles are matched by string.
     */
    private static final String STATE_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACKINFO_DESCR = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_VISIBLE = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * parentChecker is static, so it is shared by every instance of this activity. Only
     * isParentReachable uses it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean initialFlag = true;

    /**
     * AudioServiceReceiver is a LocalBroadcastReceiver which handles any changes in the playback service.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        /**
         * Turns player broadcasts into UI updates. The switch on the playback state sets the
         * title, buttons, time label and blinking, and the adapter refresh at the end redraws the
         * row markers.
         */
        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about any other playlist are dropped, so this screen only reflects
            // playback of its own playlist. The check is also false while audioService is null,
            // before the first onServiceConnected.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws IllegalArgumentException for a string that names no
                // PlaybackState, and NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state)
                {
                    // Preparing shows the pause button, stops any blinking and rewinds the seek
                    // bar and time label to 0:00 before the new track reports its position.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // A stop clears the title, but a title already showing the no_track string is
                    // kept, so the "no track" message stays visible after stopping.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // updatePlaybackViews also restarts the one-second progressRunnable poll,
                    // which stopped reposting itself when playback was not playing.
                    case Playing:
                        updatePlaybackViews();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Pause makes the time label blink through blinkTimer. The Preparing, Stopped
                    // and Playing branches all call stopBlinking to end it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // A state change affects how the current row is drawn, so the whole list is
                // redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action))
            {
                // The same SEEK_POSITION value moves the seek bar and, after TimeFormatter.format,
                // fills the time label. When seekBar is null, as it is after onStop until
                // resetSeekBar looks it up, only the label changes.
                if (seekBar != null)
                {
                    int newPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
                else
                {
                    int newPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            }

            else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no_track string. While the service is
                // stopped, any other text is blanked unless the label already shows no_track,
                // which matches the Stopped branch above.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }

            else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the track title. A null one leaves the title
                // unchanged.
                String errorText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * AudioCacheServiceReceiver is a LocalBroadcastReceiver which handles any changes in the audio cache service.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
            // Applies the playlist manager's results. LOADED and EXPANDED replace the playlist and
            // push it to the service, NOT_LOADED starts an expansion instead, and an expansion
            // error only stops the refresh spinner.
            String action = intent.getAction();
            boolean doPlay;

            if ("com.mivorio.dev396765.app378077.Radio68966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // doPlay is worked out before the playlist field is replaced, so it compares the
                // service's playlist with the old one. It is true when the service holds no
                // playlist or holds one equal to ours.
                doPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Preserve settings we don't save along with the playlist
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                // The loaded playlist gets repeat OFF from getRepeatModeForLoad, and its shuffle
                // mode comes from the stored preference, falling back to the current playlist or
                // the service.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                // The manager hands the result over through a static slot. A null result leaves
                // the current playlist, adapter and service untouched.
                Playlist loadedPlaylist = Radio68966_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylistToService runs before the adapter refresh. It can copy the
                    // service's current index and playback state into the new playlist, so the
                    // list is drawn with those values already in place.
                    applyPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    // Only the LOADED branch saves straight away. The expansion request built in
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    if (doPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAY_MODE_FROM_RADIO;
                    }

                    updatePlaybackViews();

                    if (audioService != null)
                    {
                        // A paused session on this playlist resumes the blinking time label, which
                        // the new views would not otherwise show.
                        if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }

            else if ("com.mivorio.dev396765.app378077.Radio68966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no stored playlist could be loaded, the playlist is rebuilt from the
                // resource arrays. expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }

            else if ("com.mivorio.dev396765.app378077.Radio68966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.mivorio.dev396765.app378077.Radio68966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Loads the newly expanded playlist and stops the "refresh" spinner.

                doPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Preserve settings we don't save along with the playlist
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist loadedPlaylist = Radio68966_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistAdapter();

                    if (doPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAY_MODE_FROM_RADIO;
                    }
                }
                // The spinner is stopped even when the manager returned no playlist, so a failed
                // expansion does not leave it running.
                stopRefreshProgress();
            }

            else if ("com.mivorio.dev396765.app378077.Radio68966.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException on an unknown status name. Only
                    // ERROR_EXPANDING needs UI work, because only an expansion starts the spinner.
                    PlaylistStatus s = PlaylistStatus.valueOf(statusString);

                    switch (s)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Manages the connection to the background audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(
                ComponentName name,
                IBinder svc)
        {
            // The binder holds a reference to the service. The null checks that follow allow for
            // this lookup giving nothing.
            audioService = (AudioService) ((ServiceBinder) svc).serviceRef.get();
            serviceBound = true;

            // This is the first point where audioService is set, so the title, time and buttons
            // are brought up to date here rather than in onStart.
            updatePlaybackViews();

            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            // If the service already holds a playlist matching ours, use the service's instance.
            // Otherwise, hand our playlist to the service.
            if (playlist != null && audioService != null)
            {
                // If the service has no playlist or an empty one, ours is handed over. If it holds
                // an equal playlist, its instance replaces ours so both share the current index
                // and state, and the adapter is pointed at it. Any other playlist is left playing
                // undisturbed.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAY_MODE_FROM_RADIO;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(svcPlaylist))
                {
                    playlist = svcPlaylist;
                    audioService.playerType = PLAY_MODE_FROM_RADIO;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // autoPlayTrackIndex comes from the AutoPlayTrack extra. It is played once, reset
                // to -1 and the method returns, so autoPlayPending cannot start track 0 as well.
                // These steps only run when a playlist already exists; otherwise
                // refreshPlaylistAdapter consumes the index later.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }

                // autoPlayPending starts track 0 and is then cleared, so the request is handled at
                // most once.
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName name)
        {
            // Only the flag is cleared. The audioService reference stays until onDestroy, and
            // onStart binds again because serviceBound is false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(
                ComponentName name,
                IBinder svc)
        {
            // Once the cache service connects, its cache files are set and a CacheSyncTask starts.
            // The activity field is filled before execute because doInBackground reads the
            // playlist and both services through it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) svc).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68966_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio68966.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // cacheBound false lets onStart bind the cache service again. audioCacheService itself
            // keeps its last value.
            cacheBound = false;
            pendingLoadTask = null;
        }
    };

    /**
     * Each timer tick flips the time label between visible and invisible. The tick rate is
     * whatever BlinkTimer uses. stopBlinking sets the label back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        timeBlinkOn = !timeBlinkOn;
                    }
                }
            });

    /**
     * Polls the player position and reposts itself after 1000 ms only while
     * audioService.isPlaying(), so polling ends by itself on pause or stop. A position of -1 shows
     * 0:00. updatePlaybackViews starts the chain.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView()
    {
        // The layout must contain the music_controls stub, the recycler, and the track_title and
        // time_current views that the lookups in this class expect.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68966_activity_title);

        // The stub is replaced by the radio_controls layout. setInflatedId(View.NO_ID) makes the
        // inflated root keep the id from its own layout instead of taking the stub's.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the controls are inflated, and each is used only if
        // found. updatePlayPauseButtons looks them up again while they are still null.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks later, so the layout must provide
        // R.id.recycler. setHasFixedSize tells RecyclerView that content changes do not change its
        // own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource id as not read yet.
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // This flag is true when a track-info fetch was underway before recreation. It forces the
        // playlist load below to use maxAge 0.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACKINFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            // The pending item survives recreation as a Parcelable. The managed progress dialog is
            // shown again by the framework, and onPrepareDialog then starts a new fetch for this
            // item.
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(STATE_AUDIOITEM);
            if (pendingAudioItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESCR);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLLY, 0);

            // The saved title is shown at once, before the service reconnects and sends its own
            // text.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // progressWhenReady records a spinner that was requested before the menu existed.
            // onCreateOptionsMenu starts it once refreshMenuItem is found.
            progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_VISIBLE);

            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // An AutoPlayTrack index of -1 means no automatic playback. onServiceConnected or
            // refreshPlaylistAdapter plays and clears any other value.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If PlaylistManager isn't loading or expanding a playlist, set one up here.
        // Otherwise, just let it run.

        if (!Radio68966_PlaylistManager.isLoadingOrExpanding(this))
        {
            // isExpandable is given the track type and file arrays. An expandable playlist gets a
            // refresh menu item and is loaded asynchronously instead of being built here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio68966_track_types, R.array.Radio68966_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // With a track-info dialog shown or still loading after recreation, maxAge is 0.
                // Otherwise it is 3600 * 24 * 1000 = 86,400,000 ms, one day. The 1000L literal
                // makes the product a long.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : (3600 * 24 * 1000L);
                loadPlaylist(maxAge);
            }
            else
            {
                // The playlist has no "expandable" items, we can just load it all right now.

                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                // The path, source, modes and id match the builder in expandPlaylist, so both
                // paths produce playlists with the same id, the class name.
                b.path = "Radio68966/radio_playlist_378077_396765_68966";
                b.fromResources(this,
                        R.array.Radio68966_track_files
                        , R.array.Radio68966_track_titles
                        , R.array.Radio68966_track_descriptions
                        , R.array.Radio68966_track_types);
                b.source = Playlist.PlaylistSource.AUTOMATIC;
                b.shuffleMode = getPlaylistShuffleMode();
                b.repeatMode = Playlist.RepeatMode.OFF;
                b.id = getClass().getName();
                playlist = b.build();
                // The non-expandable playlist is complete at once, so it is shown without waiting
                // for the manager.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is busy, fresh starts work out the flags here. Recreated
            // activities keep the values restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio68966_track_types, R.array.Radio68966_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The options menu does not exist yet in onCreate, so startRefreshProgress only sets
            // progressWhenReady, and onCreateOptionsMenu shows the spinner later.
            if (Radio68966_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        // The display's current rotation is stored in the rotation field. That field starts at -1
        // and stays there when no display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Passing -1 makes applyToolbarColor take its colours from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // playerType is read from preferences each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService while one is still pending. onStop clears both
        // flags after unbinding.
        boolean start = (!serviceBound && !serviceBinding);
        if (start)
        {
            serviceBinding = true;

            Intent bindIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", PLAY_MODE_FROM_RADIO);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes bindService's return value right away, before onServiceConnected,
            // so it means a bind was accepted rather than completed.
            cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so repeated start and stop cycles never register a receiver
        // twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_SET_RINGTONE);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68966.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68966.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68966.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the first onServiceConnected, audioService is null and this call changes nothing.
        // After a restart it refreshes the views from the service that is still held.
        updatePlaybackViews();
    }

    @Override
    public boolean onCreateOptionsMenu(
            Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Modify sharing menu item depending on setting
        if (shareActionVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh item
        if (needRefreshAction)
        {
            // The refresh item is kept so startRefreshProgress and stopRefreshProgress can expand
            // and collapse its action view. A spinner requested earlier starts here. Without the
            // refresh action the field is nulled and the item removed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(
            Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, because the reloaded playlist
                // goes through refreshPlaylistAdapter, which scrolls back to the stored listIndex.
                savePlaylistPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                // Two refresh events are sent, one labelled with this activity's name and one with
                // no label.
                Analytics.trackEvent("Radio", "Refresh", "Radio68966");

                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;

            // The shuffle items set the mode but leave handled false, so the item is also passed
            // to super.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat items are handled only when a playlist exists. Otherwise they go to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stop goes through startService with the service's own stop action, not a direct
                // method call.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
            {
                // The share text comes from the service when it has a track: listening_to around
                // the now-playing text, then the URI for remote items. Otherwise it comes from the
                // local current item through buildNowPlayingText, and if still empty it names the
                // app.
                String title = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, currentTrack);
                    }

                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null)
                    {
                        if (serviceItem.isRemote())
                        {
                            String url = serviceItem.uri;
                            if (title.length() > 0)
                                title += " ";
                            title += url;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (title.length() == 0)
                {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
            }
            break;
        }

        // Only items not marked handled reach the base class.
        if (!handled)
            return (super.onOptionsItemSelected(item));

        return true;
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data)
    {
        switch (requestCode)
        {
            // Only the return from the write-settings screen matters here. Other request codes
            // just go to super below.
            case REQUEST_CODE_WRITE_SETTINGS:
            {
                // Returned from the settings screen. If writing settings is now
                // allowed and a ringtone request was waiting, carry it out.

                boolean wasAllowed = canWriteSettings();

                // If writing is now allowed and a request code and track index were stored, the
                // ringtone request continues into the storage-permission step. If writing is still
                // refused, the stored request is dropped.
                if (wasAllowed)
                {
                    if (permissionRequestCode != -1 && pendingPermissionTrack != -1)
                    {
                        applyRingtoneWithPermission(permissionRequestCode, pendingPermissionTrack);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    pendingPermissionTrack = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            // pendingPermissionTrack holds the playlist index here, because
            // applyRingtoneWithPermission stores its second argument there. The sound type comes
            // from the request code. An empty grantResults, as for a cancelled request, sets
            // nothing.
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both fields are reset after any result, including the default case, so a stale index
        // cannot be reused by a later callback.
        permissionRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(
            View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        // Play hands our playlist to the service even if another one is loaded, then sends the
        // play action with the playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAY_MODE_FROM_RADIO;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", PLAY_MODE_FROM_RADIO);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68966");
            }
        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        else if (id == R.id.prev)
        {
            // When the service plays this playlist, it moves to the previous track itself.
            // Otherwise only the local selection moves and the list is redrawn, without starting
            // playback. The Next branch below works the same way.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle indicator switches between the two modes and shows a toast naming the
            // new one.
            if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
            // repeat mode counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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
        }
    }

    /**
     * Occurs when an AudioListAdapter ViewHolder's itemView is clicked.
     *
     * @param index
     */
    @Override
    public final void onTrackClick(
            int index)
    {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored before it can reach
        // playTrack.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68966");
    }

    /**
     * Occurs when an AudioListAdapter ViewHolder's itemView needs a context menu.
     *
     * @param menu
     * @param index
     */
    @Override
    public final void onCreateTrackMenu(
            ContextMenu menu,
            int index)
    {
        // Entries are added only for a valid index. The track-info entry needs a non-null item.
        // Ringtone, notification and alarm entries depend on flags that start false, with ringtone
        // also requiring telephony, while sharing starts enabled.
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);

                    menu.add(CONTEXT_MENU_ACTION_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony())
                {
                    menu.add(CONTEXT_MENU_ACTION_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundEnabled)
                {
                    menu.add(CONTEXT_MENU_ACTION_SET_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled)
                {
                    menu.add(CONTEXT_MENU_ACTION_SET_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    menu.add(CONTEXT_MENU_ACTION_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(
            MenuItem item)
    {
        // The item id carries the playlist index, as set in onCreateTrackMenu. An id of -1 carries
        // no index and goes to super.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group id identifies the action. A group not listed below falls to the default case
        // and to super.
        int action = item.getGroupId();
        switch (action)
        {
            case CONTEXT_MENU_ACTION_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Storing the item before showDialog matters, because onPrepareDialog for
                        // DIALOG_GETTING_TRACK_INFO reads pendingAudioItem to start the fetch.
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_ACTION_SET_RINGTONE:
                // With write-settings access, the request moves on to the storage-permission step.
                // Without it, the code and index are stored and the user is asked to open the
                // settings screen, and onActivityResult resumes later. The item counts as handled
                // either way.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        applyRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, index);
                    }
                    return true;
                }
                break;

            case CONTEXT_MENU_ACTION_SET_NOTIFICATION_SOUND:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        applyRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND, index);
                    }
                    return true;
                }
                break;

            case CONTEXT_MENU_ACTION_SET_ALARM_SOUND:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        applyRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND, index);
                    }
                    return true;
                }
                break;

            case CONTEXT_MENU_ACTION_SHARE:
                // The share text comes from buildNowPlayingText and falls back to naming the app.
                // A missing playlist or item shows a toast and, with no intent, falls through to
                // break and returns true.
                if (shareEnabled)
                {
                    Intent intent = null;
                    String title = "";

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            title = buildNowPlayingText(audioItem);

                            if (title.length() == 0)
                            {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_ACTION_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh IdGenerator request code keeps this PendingIntent from matching,
                        // and so replacing, an earlier one for the same service.
                        int pendingIntentRequestCode = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        String title = audioItem.title;

                        // Intent for the audio service, started once the download allows playback.
                        Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", PLAY_MODE_FROM_RADIO);

                        if (localPlaylist != null)
                        {
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", localPlaylist.id);
                        }

                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68966_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio68966_PlaylistManager.createLoadIntent(this, "Radio68966_playlist.json");
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntentAutoPlay =
                                PendingIntent.getService(this, pendingIntentRequestCode, intent, 0);

                        if (pendingIntentAutoPlay != null)
                        {
                            // A bound cache service receives the download and the autoplay
                            // PendingIntent directly. Otherwise the cache service is started with
                            // a DOWNLOAD intent carrying the URI, the autoplay flag and the same
                            // PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntentAutoPlay);
                            }
                            else
                            {
                                // Start the Audio Cache Service and let it know
                                Intent localCacheIntent = new Intent(
                                        "com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                localCacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                localCacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                localCacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingIntentAutoPlay);
                                startService(localCacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio68966");
                            return true;
                        }

                        // Reached only when no PendingIntent was created. The user sees a toast
                        // and the item still counts as handled.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_ACTION_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A bound cache queues the download directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY false starts the cache service. Live streams and
                        // non-downloadable items fall through to break.
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }

                        Intent localCacheIntent = new Intent(
                                "com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        localCacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                        localCacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                        startService(localCacheIntent);
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_ACTION_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service. There is no intent fallback as there
                // is for downloads.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_ACTION_PLAY:
            case CONTEXT_MENU_ACTION_PLAY_NOW:
                // Both play entries do the same thing. playTrack sets the current index and sends
                // the play action.
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68966");
                return true;

            case CONTEXT_MENU_ACTION_PAUSE:
                if (audioService != null && playlist != null)
                {
                    // Pause acts only when the service holds this playlist and the chosen row is
                    // its current track. Any other row falls through and still returns true. Stop
                    // uses the same test.
                    boolean mine = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (mine)
                    {
                        audioService.playerType = PLAY_MODE_FROM_RADIO;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_ACTION_STOP:
                if (audioService != null && playlist != null)
                {
                    boolean mine = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (mine)
                    {
                        audioService.playerType = PLAY_MODE_FROM_RADIO;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_ACTION_RESET:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // Reset releases the player only for the current track of this playlist.
                    // Either way the cache progress for that URI goes back to 0 when the cache is
                    // bound, and the list is redrawn.
                    boolean mine = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (mine)
                    {
                        audioService.playerType = PLAY_MODE_FROM_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null)
                        {
                            ra.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case CONTEXT_MENU_ACTION_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Deletion goes to the bound cache service, or else a DELETE intent with
                        // the item's URI starts it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }

                        Intent appIntent = new Intent(
                                "com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        appIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                        startService(appIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every listed action reaches here when its conditions fail, so the item counts as handled
        // even if nothing happened.
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list scroll position, playback state and current index are saved on every pause, so
        // a refresh or recreation can scroll back.
        savePlaylistPosition();
        retainingForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set while the activity is being kept across a configuration change. onPause
        // sets it back to false.
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Only expandable playlists are saved here, and only when the manager is not already
        // saving or expanding, so a second save request is not sent while one is running.
        if (playlistExpandable && !Radio68966_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            // The sync task is cancelled while the activity is stopped. The next cache-service
            // connection starts a new one.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is done after a completed or a pending bind. The flags are reset so onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the cached views makes setTrackTitle and resetSeekBar look them up again. The
        // seek bar is found again only through resetSeekBar.
        titleView = null;
        seekBar = null;
        // onServiceConnected restarts the position polls and, while paused, the blinking.
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // stopBlinking also makes the time label visible again, but only when currentTimeView is
        // set.
        stopBlinking();

        // This collapses the spinner and clears progressWhenReady, so a stopped activity does not
        // restore a spinner for an expansion it no longer follows.
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            // Cancelling the track-info task and dropping the service reference keeps the
            // callbacks from touching this destroyed activity.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists, a restart sets the ad helper back and refreshes the list.
        // EXPANDED status triggers a new expansion, and SAVED reloads the file with the one-day
        // maximum age (86,400,000 ms).
        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Radio68966_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(3600 * 24 * 1000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // A delayed ad request loads the banner into the same layout that onCreate uses.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is in progress. A missing key restores as
        // null in onCreate.
        if (pendingAudioItem != null)
        {
            outState.putParcelable(STATE_AUDIOITEM, pendingAudioItem);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACKINFO,showingTrackInfo);
        // The dialog's scroll offset is captured only while the info dialog is showing and its
        // view exists. Otherwise no offset is saved, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView!= null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView!= null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACKINFO_DESCR, trackInfoDescription);

        // progressWhenReady, the refresh flags and the status text are restored in onCreate,
        // before the menu and the service exist again.
        outState.putBoolean(STATE_START_PROGRESS_VISIBLE, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected Dialog onCreateDialog(
            int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // One dialog shows progress while the track info is fetched; this one displays it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return (new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create());

            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the spinner stops the running task and removes the dialog, so the
                // next showDialog builds a new one. When no task is stored, the dialog closes but
                // is not removed.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                if (pendingTask != null)
                                {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingAudioItem = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(
            int id,
            Dialog dialog)
    {
        // onPrepareDialog runs before every show, including the framework's reshow after
        // recreation, so it both fills the info view and starts fetches.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // The info view is filled only while showingTrackInfo is true. Each optional section
            // below becomes visible with its text, or is hidden (GONE) with its heading and
            // divider when its string is null or empty.
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                String text = "";
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    text = trackInfoTitle;
                }
                else
                {
                    // A missing or empty title is shown as the track_has_no_title string rather
                    // than as blank space.
                    text = getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }

            // ARTIST
            View artistHeader = (View) trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeader != null)
                    artistHeader.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeader != null)
                    artistHeader.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            // ALBUM
            View albumHeader = (View) trackInfoView.findViewById(R.id.album_heading);
            View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeader != null)
                    albumHeader.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeader != null)
                    albumHeader.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }


            // YEAR
            View yearHeader = (View) trackInfoView.findViewById(R.id.year_heading);
            View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeader != null)
                    yearHeader.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeader != null)
                    yearHeader.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            // SHOUTCAST
            View shoutcastHeader = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeader != null)
                    shoutcastHeader.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeader != null)
                    shoutcastHeader.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            // DESCRIPTION
            View descriptionHeader = (View) trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeader != null)
                    descriptionHeader.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll offset is restored only when there is a description. scrollTo is
                    // posted so it runs after the new text has been laid out, because a scroll
                    // before layout would be clamped to the old content height.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(
                                new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                    }
                }
            }
            else
            {
                if (descriptionHeader != null)
                    descriptionHeader.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Starts the fetch that fills the info dialog. The branches below handle a missing
            // item, live streams, bundled assets and remote files, and each stores its task in
            // pendingTask so the cancel listener can stop it.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem == null)
            {
                // The dialog is removed and the toast shown through the handler, so both happen
                // after onPrepareDialog has returned.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio68966.this,
                                    getString(R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                return;
            }

            if (audioItem.type.isLiveStream())
            {
                // Stream info is fetched only when the URI differs from lastBadHtml. onError
                // stores the URI after HTTP or bad-HTML errors, so the next request for that
                // stream skips the fetch and shows empty info.
                if (isNewBadHtml(audioItem.uri))
                {
                    pendingAudioItem = audioItem;

                    StreamInfoTask.LoadListener onComplete = new StreamInfoTask.LoadListener() {
                        @Override
                        public void onLoaded(TrackMetadata2 trackMetadata) {
                            showTrackInfo(audioItem, trackMetadata);
                        }

                        @Override
                        public void onError(String url, int code) {
                            if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                lastBadHtml = url;
                            }
                        }
                    };

                    StreamInfoTask task = new StreamInfoTask(onComplete);
                    pendingTask = task;
                    task.execute(new String[]{audioItem.uri});
                    return;
                }

                // For the URI that failed last time, the dialog opens at once with the shared
                // empty stream info and no network request.
                showTrackInfo(audioItem, TrackMetadata2.getEmptyStreamInfo());
                return;
            }

            pendingAudioItem = audioItem;

            MetadataCallback onComplete = new MetadataCallback() {
                @Override
                public void onMetadata(TrackMetadata metadata) {
                    // Non-stream results fill the fields directly. A null metadata object gives
                    // blank artist, album and year, and the title and description come from the
                    // playlist item.
                    pendingTask = null;
                    pendingAudioItem = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = audioItem.title;
                    trackInfoArtist = metadata != null ? metadata.artist : "";
                    trackInfoAlbum = metadata != null ? metadata.album : "";
                    trackInfoYear = metadata != null ? metadata.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                }
            };

            if (audioItem.isAsset())
            {
                // Bundled asset: read its metadata from the asset file.
                MetadataLoadTask task = new MetadataLoadTask(onComplete);
                pendingTask = task;
                try
                {
                    String path = audioItem.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    // Asset paths are the playlist folder and the item URI joined by a slash, or
                    // the bare URI when the folder is null or empty. For example, folder "sounds"
                    // and URI "a.mp3" give "sounds/a.mp3".
                    String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    return;
                }
                catch (IOException ioex)
                {
                    ioex.printStackTrace();
                    // When the asset cannot be opened, the pending state is cleared and the
                    // spinner removed through the handler.
                    pendingTask = null;
                    pendingAudioItem = null;

                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Analytics.trackEvent("Radio", "Show Track Info", "Error (can't read file)");
                            }
                        });
                    }
                    return;
                }
            }

            // Items that are neither live streams nor assets have their metadata read from the URI
            // by a RemoteInfoTask.
            RemoteInfoTask task = new RemoteInfoTask(onComplete);
            pendingTask = task;
            task.execute(new String[]{audioItem.uri});
        }
    }

    @Override
    protected void onToolbarSwatchReady(
            int fallbackTextColor,
            int toolbarTextColor)
    {
        // -1 means no fallback colour was given. Any other value becomes the music-controls
        // background, and applyToolbarColor then handles the text colour.
        if (fallbackTextColor != -1)
        {
            toolbarSwatchColor = fallbackTextColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(toolbarTextColor);
    }

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private View trackInfoView;

    /**
     * Set in onServiceConnected, kept through unbinding, and nulled only in onDestroy. Code that
     * uses it must still check for null, as before the first bind.
     */
    private AudioService audioService;

    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private MenuItem refreshMenuItem;

    /**
     * After onServiceConnected or the loaded branch of PlaylistManagerReceiver, this can be the
     * same instance the service holds, so index changes here can also change the service's
     * playlist.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * showingTrackInfo is true from the moment the info dialog is shown until it is confirmed or
     * cancelled. It is saved so the dialog's contents survive recreation.
     */
    boolean showingTrackInfo;

    /**
     * These fields are filled by fillTrackInfo or by the metadata callback, read by
     * onPrepareDialog, and kept in the instance-state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * A non-null item means a track-info fetch is in progress. pendingTask holds the task so the
     * dialog's cancel listener and onDestroy can cancel it.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask2 pendingTask;
    private TrackInfoTask pendingLoadTask;
    /**
     * lastBadHtml is the URI that last failed a stream-info fetch. It is volatile so a write from
     * a task callback is seen by other threads.
     */
    volatile String lastBadHtml;

    /**
     * -1 means no permission request is pending. pendingPermissionTrack carries the playlist
     * index.
     */
    private int permissionRequestCode = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarSwatchColor;
    private int toolbarColor = 0xdfffffff;
    private int toolbarSecondaryColor = 0xdfffffff;
    private boolean playlistExpandable;
    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceBinding covers the
     * time between bindService and the connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * autoPlayPending asks for track 0 to start once both the playlist and the service are ready.
     * onServiceConnected or refreshPlaylistAdapter clears it after acting.
     */
    private boolean autoPlayPending;

    private boolean timeBlinkOn = false;
    private boolean retainingForConfigChange;
    /**
     * progressWhenReady records a refresh spinner that was asked for while refreshMenuItem was
     * null.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * The Handler is created with the activity and bound to the looper of the creating thread.
     * Posted dialog changes run on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    int appNameResId = -1;
    private int autoPlayTrackIndex = -1;
    /**
     * statusText mirrors the title text. It is updated even when the title view is missing, and it
     * is saved for recreation.
     */
    private String statusText;

    private Playlist.ShuffleMode getPlaylistShuffleMode()
    {
        // A stored preference wins. Without one, the current playlist's mode is used, then the
        // service's, then SEQUENTIAL. valueOf throws if the stored name matches no ShuffleMode.
        String storedMode = getPlayerPreferences().getString(PREF_PLAYLIST_MODE, null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (mode);
    }

    private static Playlist.RepeatMode getRepeatModeForLoad()
    {
        // Loaded and expanded playlists therefore always start with repeat OFF, whatever repeat
        // mode is stored in preferences.
        return (Playlist.RepeatMode.OFF);
    }

    private SharedPreferences getPlayerPreferences()
    {
        return (getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE));
    }

    /**
     * Hands the playlist to the service, carrying over the current track position
     * when the service is playing a matching playlist.
     */
    private void applyPlaylistToService(
            Playlist newPlaylist)
    {
        // Without a service or a new playlist, nothing happens. When the service has no playlist,
        // the new one is handed over as it is.
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist does not match the current one, it must at least
                // equal the new playlist, or the service is left alone. The service's current
                // index is reused only if its item is the one being played; otherwise the played
                // item is searched for in the new playlist by item, then by URI. For example, with
                // index 4 pointing at the played item, the new playlist gets index 4.
                if (!svcPlaylist.matches(playlist))
                {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int currentIndex = svcPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied so the adapter can show it on the new
                // playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAY_MODE_FROM_RADIO;
        }
    }

    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored, and NO_POSITION becomes 0.
            // refreshPlaylistAdapter scrolls back to it.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION)
                listPosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listPosition);

                    if (playlist != null)
                    {
                        // The playback state name and current index are stored only when a
                        // playlist exists. commit writes them before returning.
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows a playlist. If the playlist is already showing, simply refreshes the data.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once with this activity as its click and menu listener. Later
        // calls only swap its playlist, which keeps the RecyclerView's adapter instance.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68966));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The list returns to the row saved by savePlaylistPosition, or row 0 when none was
            // saved.
            int currentListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(currentListIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // An automatic start only replaces playback when the service is stopped, or paused on
            // a different playlist, so it never interrupts this playlist's paused session. The
            // index is consumed whether or not it plays.
            if (autoPlayTrackIndex >= 0)
            {
                boolean mine = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !mine))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                // With no request pending, the method returns before autoPlayPending is cleared,
                // which makes no difference because it is already false.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean mine = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !mine))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Plays a track through the audio service, binding to it if necessary.
     *
     * @param index
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The index is set first, so the playlist handed to the service already points at the
            // chosen track.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        {
            // The track is read through the adapter. Playback needs both an item and a service, so
            // before the first bind only the index changes.
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAY_MODE_FROM_RADIO;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing titleView makes the next updatePlaybackViews set the title from the service
            // again.
            titleView = null;

            // If the service is not bound yet, it is bound with the play intent. The method
            // returns early, and onServiceConnected refreshes the views instead.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackViews();
        }
    }

    /**
     * Keeps the cache states of the playlist items in step with the files on disk and the player state.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        /**
         * activity must be set before execute. doInBackground reads the playlist and both services
         * through it, and onPostExecute redraws its list.
         */
        Radio68966 activity;

        @Override
        protected final void onPostExecute(
                Object booleanResult)
        {
            Boolean result = (Boolean)booleanResult;
            // The list is redrawn only when the background pass changed some cache state and the
            // task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(
                Object[] params)
        {
            // The result is true when any cache entry was changed. In both branches a cached entry
            // whose file is missing, or whose storage cannot be read, is marked not cached. A
            // DOWNLOADED entry not yet marked cached is marked cached if its file exists, and is
            // reset to NONE otherwise.
            boolean result = false;
            Playlist playlist = activity.playlist;
            AudioService currentService = activity.audioService;

            if (playlist != null && activity.audioCacheService != null)
            {
                String storageState = Environment.getExternalStorageState();
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (currentService != null)
                {
                    // The player is connected.
                    boolean mine = playlist.isSamePlaylist(currentService.getPlaylist());
                    // When the service plays another playlist, mine is false, so both
                    // mine-dependent checks below treat every item as not current, whatever
                    // isSameAs returns.
                    AudioItem item = mine ? currentService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            boolean currentTrack = playlistItem.isSameAs(item);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (!(storageReadable && activity.fileExistsInCache(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReadable && activity.fileExistsInCache(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are queued again only when downloads are allowed
                                // and the item is downloadable and not a live stream. PLAYING or
                                // STREAMING marks left on anything other than the current track
                                // become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!mine || !currentTrack))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // For the current track, the cache state follows the player: STREAMING
                            // or PLAYING while it plays, PAUSED while it is paused. Other player
                            // states leave the entry unchanged.
                            if (mine && currentTrack)
                            {
                                if (currentService.isPlaying())
                                {
                                    CacheItem.CacheState playState;
                                    if (currentService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }

                                    activity.audioCacheService.setItemStatus(uri, playState);
                                    result = true;
                                }
                                else if (currentService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // The player is not connected: only check the cached files.
                    int n = playlist.size();
                    // Without a player connection, only file presence is checked, and the continue
                    // statements skip entries that need no change so result stays false for them.
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageReadable && activity.fileExistsInCache(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageReadable && activity.fileExistsInCache(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return (new Boolean(result));
        }
    }

    private void loadPlaylist(long maxage)
    {
        // The LOAD request carries the playlist file name and the maximum age in milliseconds.
        // PlaylistManagerReceiver is registered for the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
        // actions under the same prefix.
        Intent intent = new Intent(
                "com.mivorio.dev396765.app378077.Radio68966.PlaylistManager.action.LOAD",
                null, this, Radio68966_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68966_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app378077.Radio68966.PlaylistManager.action.SAVE",
                null, this, Radio68966_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68966_playlist.json");
        // The current playlist goes into the manager's static slot before the SAVE intent, which
        // carries only the file name.
        Radio68966_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app378077.Radio68966.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio68966_PlaylistManager.class);

        // The manager is seeded with a playlist that has the same path, source, modes and id as
        // the one onCreate builds, but no tracks. The tracks are given as resource ids of the four
        // arrays.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.path = "Radio68966/radio_playlist_378077_396765_68966";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getPlaylistShuffleMode();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.id = getClass().getName();
        Radio68966_PlaylistManager.setLoadedPlaylist(b.build());

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68966_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68966_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68966_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68966_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68966_playlist.json");
        // The expansion asks the manager to save afterwards, which is why PlaylistManagerReceiver
        // does not save on PLAYLIST_EXPANDED. The refresh spinner starts at once, or later through
        // progressWhenReady.
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }


    /**
     * Sets the track title in the controls.
     *
     * @param title
     *         The title to set.
     */
    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view is found, so the text is still saved and
        // restored. The view is looked up again after onStop or playTrack cleared it.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * BroadcastReceiver for the results of the ringtone/notification sound/alarm sound setting operation.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
            String action = intent.getAction();

            if (!Radio68966.ACTION_SET_RINGTONE.equals(action))
            {
                Radio68966.ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int id;

        // Only the three RingtoneManager types have names. Any other value throws
        // IllegalArgumentException, so callers pass only the types that come from the three
        // permission request codes.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return (getString(id));
    }

    /**
     * Asks SetRingtoneService to set the selected track as ringtone, notification or alarm sound.
     *
     * @param ringtoneType
     *         The type: Ringtone, alarm, notification.
     */
    private void setRingtone(
            int index,
            int ringtoneType)
    {
        // The checks run in order: mounted external storage, an existing playlist, a valid index
        // with an item, not a live stream, and telephony for ringtones. Each failure shows a toast
        // and returns before the service is started.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (playlist.isValidIndex(index))
        {
            selectedItem = playlist.getItem(index);
        }

        if (selectedItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLiveStream())
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra(EXTRA_AUDIO_ITEM, selectedItem);
        setRingtoneIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
        setRingtoneIntent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
        startService(setRingtoneIntent);
    }

    /**
     * Asks the user to allow writing system settings; a positive answer opens the system settings screen.
     */
    private void requestWriteSettingsPermission(
            int requestCode,
            int index)
    {
        // The code and index are stored first, so onActivityResult can continue the same request
        // after the settings screen. Every path that ends the request without opening settings
        // clears them.
        permissionRequestCode = requestCode;
        pendingPermissionTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // A positive answer opens the system write-settings screen for
                                // this app's package. The result returns to onActivityResult under
                                // REQUEST_CODE_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel)
    {
        // The same click listener serves both buttons, so callers tell them apart by the which
        // argument. Back or outside taps go to onCancel.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, onClick)
                .setNegativeButton(R.string.cancel_button, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Sets the ringtone once storage permission is available, asking for it first if needed.
     */
    private void applyRingtoneWithPermission(
            int requestCode,
            int index)
    {
        // The second argument is the playlist index, stored in pendingPermissionTrack.
        // Both fields are set first so the permission callback can finish the request. They are
        // cleared at the end only on the path where permission was already granted.
        permissionRequestCode = requestCode;
        pendingPermissionTrack = index;

        // Without WRITE_EXTERNAL_STORAGE, either an explanation dialog leads to the request or the
        // permission is requested directly. The result arrives in onRequestPermissionsResult,
        // which finishes the request with the stored index.
        String manifestRequest = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, manifestRequest)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, manifestRequest))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field, which still
                                        // holds requestCode unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Radio68966.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{manifestRequest}, requestCode);
            return;
        }

        // With permission already granted, the request code is mapped straight to a
        // RingtoneManager type. An unknown code does nothing but still clears the stored request.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        permissionRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Applies the control colour; -1 means the colour is taken from the toolbar theme.
     */
    private void applyToolbarColor(
            int toolbarTextColor)
    {
        // -1 means the primary colour of the resolved toolbar_theme is used. If that attribute
        // does not resolve, toolbarColor keeps its previous value. The secondary colour is the
        // theme's accent, or the main colour when there is no theme.
        if (toolbarTextColor == -1)
        {
            int swatchStyle = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (swatchStyle != 0)
            {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, swatchStyle));
                toolbarColor = toolbarTextColor;
            }
        }
        else
        {
            toolbarColor = toolbarTextColor;
        }
        toolbarSecondaryColor = toolbarColor;

        int swatchStyle = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (swatchStyle != 0)
        {
            toolbarSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, swatchStyle), toolbarColor);
        }

        // The play, pause and stop images are tinted with SRC_IN, which keeps each icon's shape
        // and replaces its colour. The title and time texts get the same colour.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(toolbarColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(toolbarColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
        {
            stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setCurrentTimeText(final String currentTime)
    {
        // The time label is looked up lazily, so calls before the controls exist, or without a
        // time view, change nothing.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void resetSeekBar()
    {
        // This is the one place where seekBar is looked up again after onStop has nulled it.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Stopping also makes the label visible, so a blink cycle cut off while hidden does not
        // leave the time invisible. Nothing happens while currentTimeView is null.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlaybackViews()
    {
        // Views change only while the service plays this playlist. The title is set from the
        // service only while titleView is null, that is before the first lookup or after onStop or
        // playTrack cleared it.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing callbacks before posting keeps a single progressRunnable chain. Two
                    // chains would each repost every second and double the updates.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean pause)
    {
        // The pause button shows only when playback is requested and the service plays this
        // playlist. In every other case the play button shows.
        boolean ok = pause && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(ok ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(ok ? View.VISIBLE : View.GONE);
        }
    }

    private boolean fileExistsInCache(String fileName)
    {
        // False when the cache service is not bound or the name is null or empty. Otherwise the
        // path comes from the cache service and is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    private String buildNowPlayingText(
            AudioItem audioItem)
    {
        String title = "";

        if (audioItem != null)
        {
            // With no title, the URI alone is used. Otherwise album, artist and year follow in
            // parentheses. For example, "Song" with album "A" and year "1999" gives "Song (A,
            // 1999)". URL items get the URI appended. A non-empty result is wrapped in the
            // listening_to string.
            if (audioItem.title == null || audioItem.title.length() == 0)
            {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                {
                    title = audioItem.uri;
                }
            }
            else
            {
                title = audioItem.title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // If we have any of the parts, append them to the name in parentheses.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        // Without an album, the artist comes first, followed by the year. For
                        // example, "Song" with artist "B" and year "2001" gives "Song (B, 2001)",
                        // and a year alone gives "Song (2001)".
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
        }

        return (title.length() > 0 ? getString(R.string.listening_to, title) : "");
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String optionalToastMessage)
    {
        // The new mode goes to the service, to the local playlist and to the REPEAT_MODE
        // preference. The optional toast runs only for a non-empty message.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Save the preferred repeat mode when it is selected.
        SharedPreferences userPrefs = getPlayerPreferences();
        if (userPrefs != null) {
            SharedPreferences.Editor userEditor = userPrefs.edit();
            if (userEditor != null)
            {
                userEditor.putString(PREF_REPEAT_MODE, mode.name());
                userEditor.commit();
            }
        }

        if (optionalToastMessage != null && optionalToastMessage.length() > 0)
        {
            showToast(optionalToastMessage);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String optionalToastMessage)
    {
        // The mode is set on both our playlist and the service's, which may be the same instance.
        // It is also stored, and getPlaylistShuffleMode reads it back before looking anywhere
        // else.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        // Also apply it to the playlist held by the service.
        Playlist svcPlaylist;
        if (audioService != null)
        {
            svcPlaylist = audioService.getPlaylist();
        }
        else
        {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        // Save the preferred playlist mode.
        SharedPreferences userPrefs = getPlayerPreferences();
        if (userPrefs != null) {
            SharedPreferences.Editor userEditor = userPrefs.edit();
            if (userEditor != null) {
                userEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                userEditor.commit();
            }
        }

        if (optionalToastMessage != null && optionalToastMessage.length() > 0)
        {
            showToast(optionalToastMessage);
        }
    }

    private void showTrackInfo(
            final AudioItem audioItem,
            final TrackMetadata2 tiResult)
    {
        // The pending state is cleared at once. The dialog swap runs through the handler on its
        // thread, and the analytics label depends on whether the URI differs from lastBadHtml at
        // that moment.
        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, tiResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewBadHtml(audioItem.uri) ?
                                    "Valid 7.html" : "Invalid 7.html"
                    );
                }
            });
        }
    }

    private void fillTrackInfo(
            AudioItem audioItem,
            TrackMetadata2 tiResult)
    {
        String shoutcastText;
        // Real stream info is told apart from the shared empty instance by reference. The title
        // gains the song title after two line breaks, and the statistics text has five lines:
        // online or offline status, current and unique listeners, peak, maximum and bitrate.
        if (tiResult != null && tiResult != TrackMetadata2.getEmptyStreamInfo())
        {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = tiResult.getSongTitle().length() > 0
                    ? audioItem.title + newLine + newLine + tiResult.getSongTitle()
                    : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(tiResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners, tiResult.currentListeners, tiResult.uniqueListeners)).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, tiResult.peakListeners)).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, tiResult.maxListeners)).append(newLine)
                    .append(getString(R.string.metadata_bitrate, tiResult.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams have no artist, album or year here, so those sections are hidden in the dialog.
        // The description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Returns true if the given address differs from the last one that gave no track info.
     */
    private boolean isNewBadHtml(String html)
    {
        // A null address always counts as not new.
        return ((html != null) && !html.equals(lastBadHtml));
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused and its text replaced, so quick repeated taps update a single
            // message instead of queueing several.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startRefreshProgress()
    {
        // Without a menu item, the request is recorded in progressWhenReady and
        // onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private boolean canWriteSettings()
    {
        // Before Android M, writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE counts as a device
        // without a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getAnalyticsEventName()
    {
        // The result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio68966_activity_title);
    }
}
