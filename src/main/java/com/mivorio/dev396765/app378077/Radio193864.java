/*
 * Drives a radio station list screen: it shows a playlist in a RecyclerView, plays tracks through
 * a bound AudioService, tracks download and cache state through a bound AudioCacheService, and
 * gets its playlist from Radio193864_PlaylistManager through local broadcasts. onCreate either
 * asks the manager to load a saved playlist or builds one from resource arrays. onStart binds both
 * services and registers three receivers; onStop undoes this and saves the playlist. The
 * connection callbacks, receivers and CacheSyncTask share and replace the playlist and service
 * fields, so service uses are null-guarded until binding completes.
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
 * The activity is its own click listener for the play, pause and stop buttons, and refreshList
 * passes it to AudioListAdapter as both the track click listener and the context menu listener.
 */
public class Radio193864 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Read and flipped by blinkRunner on each tick. Starting at false means the first tick hides
     * the time view (visibility 4) and the next shows it again (visibility 0).
     */
    private boolean blinkState = false;
    /**
     * Set only in audioConnection.onServiceConnected and cleared in onDestroy, so it is null from
     * creation until the first bind completes and every caller has to check it.
     */
    private AudioService audioService;
    /**
     * serviceBinding is raised in onStart before bindService returns and serviceBound only once
     * onServiceConnected runs; onStop unbinds when either is set, so a bind still in progress is
     * also released.
     */
    private boolean serviceBound = false;
    /**
     * Raised in onStart before the bind call rather than on connection, so onStop unbinds
     * cacheConnection even if the cache service has not connected yet.
     */
    private boolean cacheBound;
    /**
     * Gates both the alarm entry in onCreateTrackMenu and the group 3 branch of
     * onContextItemSelected; it starts false.
     */
    private boolean alarmAllowed = false;

    /**
     * startBlinking runs this while the service is paused on this playlist, and stopBlinking stops
     * it and forces the time text visible again so it does not stay hidden mid-blink.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentView is only found lazily by setTimeText, so a tick before the first time
            // update does nothing.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? 0 : 4);
                blinkState = !blinkState;
            }
        }
    });

    @Override // MivorioActivity
    protected void setContentView() {
        // onCreate looks up the recycler, the music_controls stub and the ad layout in this
        // layout, so they must exist in audio_main.
        setContentView(R.layout.audio_main);
    }

    @Override // MivorioActivity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because onStart registers and onStop unregisters the three receivers
        // through the same manager instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio193864_activity_title);
        // The stub is swapped for the radio_controls layout before the play, pause and stop
        // buttons are looked up, since those ids come from the inflated controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id the inflated controls have in radio_controls.
            stub.setInflatedId(View.NO_ID);
            // A null result hides the stub, and the button lookups below then find nothing and
            // skip their listeners.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are filled lazily here and in updatePlayPauseButtons; each lookup runs
        // only while the field is still null.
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

        // No null check, so a missing R.id.recycler fails here; refreshList and several handlers
        // later use recyclerView without checking it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means no app name resource id yet, in which case it is taken from AppInfo.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when a saved state still holds an item whose info was being fetched;
        // together with showingTrackInfo it forces the load below to request data of age 0 instead
        // of a day.
        boolean repopulateCache = false;
        // The keys read here must match those written in onSaveInstanceState; the same
        // "LastBad7Html" spelling is used on both sides.
        if (savedInstanceState != null) {
            boolean showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            currentItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (currentItem != null) {
                repopulateCache = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes statusText back as well as showing it, so the restored value
            // survives the next save.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshAnimating records a refresh progress request that arrived before the options
            // menu existed; onCreateOptionsMenu replays it.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means no track to auto-play; a value of 0 or more is consumed and reset by
            // refreshList or by audioConnection once the service and playlist are both ready.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // needsAutoPlay gates playing track 0 in refreshList and onServiceConnected; clearing it
        // here means this path never requests it.
        needsAutoPlay = false;
        // While the manager is already loading or expanding, no new request is sent and the
        // playlist arrives later through PlaylistManagerReceiver.
        boolean managerActive = Radio193864_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerActive) {
            // An expandable playlist is fetched through the manager; otherwise it is built here
            // directly from the four resource arrays and shown at once.
            boolean success = Playlist.isExpandable(this, R.array.Radio193864_track_types, R.array.Radio193864_track_files);
            playlistExpandable = success;
            if (success) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000), the maximum age passed to the
                // manager's LOAD request.
                long dataAge = 86400000L;
                // With the track info dialog open, or an info fetch to resume, the age limit drops
                // to 0.
                if (showingTrackInfo || repopulateCache) {
                    dataAge = 0L;
                }
                loadPlaylist(dataAge);
            } else {
                // The path, source, modes and id here match those set in expandPlaylist, so both
                // routes give playlists with the same id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio193864/radio_playlist_378077_396765_193864";
                Playlist.PlaylistBuilder withResources = builder.fromResources(this, R.array.Radio193864_track_files, R.array.Radio193864_track_titles, R.array.Radio193864_track_descriptions, R.array.Radio193864_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id that the PLAY intents in onContextItemSelected
                // carry as PLAYLIST_ID.
                withResources.id = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }
        } else {
            // After recreation the restored needRefreshAction and playlistExpandable are kept;
            // only a fresh start recomputes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio193864_track_types, R.array.Radio193864_track_files);
            }

            // The refresh progress shown here is hidden again by the PLAYLIST_EXPANDED or
            // ERROR_EXPANDING broadcast.
            if (Radio193864_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // getDefaultDisplay can yield null, in which case lastRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to resolve the color from the toolbar_theme attribute instead
        // of using a given color.
        applyThemeColors(-1);
    }

    @Override // MivorioActivity
    protected void onDestroy() {
        // Cancelling the info task stops a pending metadata fetch whose callback would otherwise
        // try to show dialog 2 after the activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // audioService is dropped only here; onStop unbinds but keeps the reference, so onStart's
        // updatePlaybackUi can still read it.
        currentItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override // MivorioActivity
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager reports saving or expanding; a non-expandable
        // playlist built from resources is not saved at all.
        if (playlistExpandable && !Radio193864_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is created again by cacheConnection.onServiceConnected on the next bind,
        // so cancelling it here loses nothing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // cacheBound may be true before the connection callback ran, since onStart sets it before
        // binding.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled so onStart's null checks create and register a
        // fresh one; without the null the receiver would stay unregistered after a restart.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The progress runner and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunner);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunner);
        }
        stopBlinking();

        // Nulling these forces setTrackTitle and resetProgress to look the views up again; a null
        // trackTitleView also makes updatePlaybackUi refill the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshAnimating, so a progress request does not carry over to the next menu
        // creation.
        hideRefreshAction();
    }

    @Override // MivorioActivity
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart, depending on the manager's last
        // status.
        if (playlistExpandable) {
            AdHelper.reset();
            // EXPANDED triggers a new expand and SAVED a reload with a 24-hour limit; any other
            // status leaves the current playlist as it is.
            PlaylistStatus status = Radio193864_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long dataAge = 86400000L;
                loadPlaylist(dataAge);
            }
        }
    }

    @Override // MivorioActivity
    protected void onResume() {
        super.onResume();
    }

    @Override // MivorioActivity
    protected void onStart() {
        super.onStart();
        // The player type read here is stored in streamMode; the binding intents below pass the
        // fixed player type 3 that this class also assigns to audioService.playerType.
        streamMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding is raised first so a second onStart before the connection completes does
        // not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            // The START action and PLAYER_TYPE extra go to AudioService through the bind intent.
            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // cacheBound is set before the bind so onStop unbinds even if the connection never
        // completes.
        if (!cacheBound) {
            cacheBound = true;
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts; the handler ignores them unless the service plays this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // The manager's answers to LOAD, SAVE and EXPAND requests, plus its errors, all arrive
        // through this receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio193864.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio193864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio193864.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio193864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio193864.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Does nothing while audioService is null; on a first start onServiceConnected calls it
        // again once the service is bound.
        updatePlaybackUi();
    }

    @Override // MivorioActivity
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position, the playlist's playback state and current index to this
        // activity's preferences on every pause.
        savePosition();
        retainingInstance = false;
    }

    @Override // MivorioActivity
    protected void onUserLeaveHint() {
    }

    @Override // MivorioActivity
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate treats the presence of this key as a pending info fetch and reloads the
        // playlist at age 0.
        if (currentItem != null) {
            outState.putParcelable("GettingTrackInfo", currentItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only taken from the live dialog; when the dialog is not showing no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override // AudioListAdapter.TrackClickListener
    public final void onTrackClick(int index) {
        // A negative adapter position, such as -1 for no position, is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio193864");
    }

    @Override // AudioListAdapter.TrackMenuListener
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        // Each entry's item id is the track index and its group selects the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share, as decoded in onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Only an item that exists gets the info entry; a null item still gets the sound
                // and share entries under a generic header.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and hasPhoneService(); notification and alarm
            // depend only on their flags.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override // MivorioActivity
    public boolean onContextItemSelected(MenuItem item) {
        // The track index travels as the menu item id; -1 marks an item that did not come from the
        // track menu and goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        // Group 6 (track info) is handled in the else branch below; all other groups are
        // dispatched by this switch.
        if (group != 6) {
            switch (group) {
                // Groups 1 to 3 first make sure system settings can be written (asking through
                // requestSettingsPermission otherwise), then continue with the storage permission
                // step and finally setRingtone.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Share builds text from the item with describeItem and falls back to the app
                // name; a missing playlist or item shows an error toast and starts no share.
                case 4:
                    if (shareAllowed) {
                        String shareText;
                        Intent shareIntent = null;
                        int messageId;
                        if (playlist != null) {
                            AudioItem current = playlist.getItem(trackIndex);
                            if (current != null) {
                                shareText = describeItem(current);
                                // describeItem returns an empty string when the item has neither
                                // title nor URI.
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    Intent serviceIntent;
                    AudioItem item2;
                    switch (group) {
                        // Group 11 downloads a non-live downloadable track and plays it when done:
                        // the PLAY intent is wrapped in a PendingIntent handed to the cache
                        // service, either directly or through a DOWNLOAD service intent.
                        case 11:
                            if (playlist != null) {
                                item2 = playlist.getItem(trackIndex);
                                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                                    // Each PendingIntent gets a fresh request code from
                                    // IdGenerator, so two download requests do not resolve to the
                                    // same PendingIntent and overwrite each other's extras.
                                    int requestId = IdGenerator.next();
                                    Playlist playlist = this.playlist;
                                    String trackTitle = item2.title;
                                    Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", playlist.id);
                                    }

                                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio193864_PlaylistManager.getActionPrefix());
                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", trackTitle);
                                    }

                                    // A second PendingIntent for a manager LOAD of the playlist
                                    // file travels with the PLAY intent.
                                    Intent loadIntent = Radio193864_PlaylistManager.createLoadIntent(this, "Radio193864_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                    if (pendingIntent != null) {
                                        // The bound cache service is used when available;
                                        // otherwise the same request goes out as a DOWNLOAD
                                        // service intent with AUTOPLAY true.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(item2.uri, false, true, pendingIntent);
                                        } else {
                                            serviceIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item2.uri);
                                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(serviceIntent);
                                        }
                                    } else {
                                        int messageId = R.string.error_unable_to_start_audio_service;
                                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                    // Only a started download breaks out to the analytics below;
                                    // non-downloadable or live items return true without logging.
                                    break;
                                }
                            }
                            return true;
                        // Group 12 queues a download without auto-play, through the bound service
                        // or a DOWNLOAD intent with AUTOPLAY false.
                        case 12:
                            if (playlist != null) {
                                item2 = playlist.getItem(trackIndex);
                                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(item2.uri);
                                    } else {
                                        serviceIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item2.uri);
                                        serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                        startService(serviceIntent);
                                    }
                                }
                            }
                            return true;
                        // Group 13 cancels a download only through the bound cache service; with
                        // no binding nothing happens.
                        case 13:
                            if (playlist != null && audioCacheService != null) {
                                item2 = playlist.getItem(trackIndex);
                                if (item2 != null) {
                                    audioCacheService.cancelDownload(item2.uri);
                                }
                            }
                            return true;
                        // Groups 14 and 15 both play the track and then fall through to the play
                        // analytics after the switch.
                        case 14:
                        case 15:
                            playTrack(trackIndex);
                            break;
                        // Pause (16) and stop (17) act only if the service holds this playlist and
                        // the chosen index is its current one; otherwise the request is silently
                        // ignored.
                        case 16:
                            if (audioService != null && playlist != null) {
                                boolean queued = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                                if (queued) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(serviceIntent);
                                }
                            }
                            return true;
                        case 17:
                            if (audioService != null && playlist != null) {
                                boolean queued = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                                if (queued) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(serviceIntent);
                                }
                            }
                            return true;
                        // Group 18 resets progress to 0: for the track being played it also
                        // releases the player, for any other track only the cache progress is
                        // reset, and the list redraws whenever a reset happened.
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean reset = false;
                                boolean queued = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                                if (queued) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.releasePlayer();
                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                    }
                                    reset = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                    reset = true;
                                }

                                if (reset) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            return true;
                        // Group 19 deletes the cached file through the bound service or a DELETE
                        // service intent.
                        case 19:
                            if (playlist != null) {
                                item2 = playlist.getItem(trackIndex);
                                if (item2 != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteCached(item2.uri);
                                    } else {
                                        serviceIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item2.uri);
                                        startService(serviceIntent);
                                    }
                                }
                            }
                            return true;
                        default:
                            return super.onContextItemSelected(item);
                    }

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio193864");
                    break;
            }
        } else if (playlist != null) {
            AudioItem item2 = playlist.getItem(trackIndex);
            if (item2 != null) {
                item2.type.isLiveStream();
                currentItem = item2;
                showDialog(3);
            }
        }

        return true;
    }

    @Override // MivorioActivity
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override // MivorioActivity
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override // MivorioActivity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon; when shareVisible is false the
        // item is removed.
        if (shareVisible) {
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

        // refreshItem is kept so showRefreshAction can expand its action view later; a progress
        // request recorded before the menu existed is applied here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override // MivorioActivity
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        // Cases that set handled to false still run their own work, then let the base class see
        // the item.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the expand request replaces the playlist.
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio193864");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            // Share prefers the service's now-playing text, unless it is the no_track placeholder;
            // a remote item's URI is appended after a space. Without a service track it describes
            // the playlist's current item, and an empty result falls back to the app name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    // Example: now-playing "News" and a remote item with URI u give the
                    // listening_to text for "News" followed by " u".
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A current index of -1 means no current item, so this branch is skipped.
                    AudioItem current = playlist.getCurrentItem();
                    shareText = describeItem(current);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            // The shuffle mode is applied and persisted, yet handled becomes false so the item
            // still reaches super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                handled = false;
        }

        // When the base class also declines, false is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            handled = false;
        }

        return handled;
    }

    @Override // MivorioActivity
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override // MivorioActivity
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance stays true until onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override // MivorioActivity
    protected boolean isDetailActivity() {
        return false;
    }

    @Override // View.OnClickListener
    public void onClick(View view) {
        Intent serviceIntent;
        if (view == null) {
            return;
        }

        int viewID = view.getId();
        // Play hands this playlist to the service and starts at its current index; with no
        // playlist the index sent is 0.
        if (viewID == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Whatever getCurrentIndex returns, including -1 where other code uses -1 for no
                // current item, is passed on unchanged.
                serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio193864");
            }

        } else if (viewID == R.id.pause) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (viewID == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (viewID == R.id.prev) {
            // When the service is on this playlist it moves to the previous track itself;
            // otherwise only the local playlist's position moves and the list redraws.
            if (isPlayingThisPlaylist()) {
                serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewID == R.id.next) {
            // Same split as prev: the service advances its own playlist, otherwise the local one
            // advances with reason MANUAL.
            if (isPlayingThisPlaylist()) {
                serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewID == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from getShuffleMode, which
            // reads the stored preference first.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewID == R.id.indicator_repeat) {
            // The cycle starts from the playlist's current repeat mode.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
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
        }
    }

    /**
     * Compares playlists only; it is true while the service is paused or stopped as long as it
     * holds this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and the service holds this
     * playlist. Example: the service plays another playlist, so play stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingHere = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingHere) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingHere) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Refreshes title, time and buttons from the service, but only when it holds this playlist;
     * otherwise the UI is left untouched.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows "0:00"; any other value goes through TimeFormatter.
                    int pos = audioService.getPosition();
                    String text = "0:00";
                    if (pos != -1) {
                        text = TimeFormatter.format(pos);
                    }

                    setTimeText(text);
                    // progressRunner is removed from both views before reposting, because it
                    // reposts itself on seekBar or timeCurrentView; this keeps a single one-second
                    // chain running.
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunner);
                        if (seekBar != null) {
                            seekBar.removeCallbacks(progressRunner);
                        }
                        timeCurrentView.postDelayed(progressRunner, 1000L);
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The time view is looked up once and cached; a missing view makes the update a no-op.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Builds "Title (Artist, Album, Year) URL" and leaves out empty parts: title "Song", artist
     * "Band", year "1999", no album and URL u give "Song (Band, 1999) u". Without a title only the
     * URL is used. A non-empty result goes through R.string.listening_to; an empty one stays empty.
     */
    private String describeItem(AudioItem item) {
        String listening = "";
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
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // The URI is appended only for remote items, after a space when a title precedes
                // it.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                listening = title;
            } else {
                // Without a title the URI is used alone, whether or not the item is remote.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listening = item.uri;
                }
            }
        }

        // Example: "Song (Band, 1999) u" becomes the listening_to string formatted with that text.
        return listening.length() > 0 ? getString(R.string.listening_to, listening) : "";
    }

    @Override // MivorioActivity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the system write-settings screen opened by
        // requestSettingsPermission; if writing is now allowed, the stored group and track go on
        // to the storage permission step, otherwise the pending pair is cleared.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            // Case 50 has no break, so super.onActivityResult also receives that result.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override // MivorioActivity
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override // MivorioActivity
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu groups used by requestRingtonePermission, and group 3
        // (alarm) maps to RingtoneManager.TYPE_ALARM. The pending pair is cleared afterwards whatever the
        // outcome, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                // An empty grantResults counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService;
     * onReceive compares the action and takes no further step.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context ctxt, Intent broadcast) {
            String action = broadcast.getAction();
            if (!"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Callers pass the menu group as requestCode (1 ringtone, 2 notification sound, 3 alarm) and
     * the track position as index. The group doubles as the
     * permission request code, and both values stay in the pending fields until a result, a
     * refusal or a cancel clears them back to -1.
     */
    private void requestRingtonePermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = index;
        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without storage access the sound is not set
        // here: the request either explains itself first in a confirm dialog or asks directly.
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any value other than the positive button abandons the request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the menu group kept in pendingPermissionRequest,
                                // so onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Radio193864.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // The request code is the menu group, which onRequestPermissionsResult maps back
                // to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{perm}, requestCode);
            }

        } else {
            // Already granted, so the sound is applied at once and the pending pair is cleared;
            // group 3 becomes RingtoneManager.TYPE_ALARM.
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and branches on which, while the cancel listener covers
     * back presses and taps outside, so every way out is handled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(cancel).create().show();
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself goes to the manager through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app378077.Radio193864.PlaylistManager.action.SAVE", null, this, Radio193864_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio193864_playlist.json");
        Radio193864_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * pendingPermissionRequest holds the menu group (1 to 3) and pendingPermissionTrack the track
     * position, matching the argument order of requestRingtonePermission; -1 in either means no
     * request is waiting.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Stores the group and track, then asks the user to open the system write-settings screen; the
     * pending pair waits there until onActivityResult(50) or a refusal clears it.
     */
    private void requestSettingsPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the settings screen opens on
                        // its entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        Radio193864.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned; from 23
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        int code = Build.VERSION.SDK_INT;
        return code >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * trackIndex is a playlist position and type is a RingtoneManager type, because
     * ringtoneTypeName throws on anything else, including 3. It needs mounted external storage, a
     * valid index and a non-live item, and TYPE_RINGTONE is also refused when hasPhoneService() is
     * false. The work itself is
     * handed to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        // Read-only or absent storage is reported with a
        // toast naming the sound type.
        boolean available = Environment.MEDIA_MOUNTED.equals(state);
        if (!available) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            // An invalid index gives a null item and the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                // Live streams are refused for every type, with the type name in the message.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Only TYPE_RINGTONE needs phone service; notification and alarm sounds pass
                    // this check.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(service);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a setRingtone type to its display name. 3 and any other value throw
     * IllegalArgumentException, so only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM may reach
     * the toasts in setRingtone.
     */
    private String ringtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
        }

        return getString(nameId);
    }

    /**
     * Moves the playlist to the index, then asks the service to play it; nothing is sent unless
     * the adapter has an item at that index and the service is bound.
     */
    private void playTrack(int index) {
        boolean bound = false;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter is null until refreshList first runs, in which case the track is not played.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem current = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (current != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes updatePlaybackUi take the title from the
            // service again.
            trackTitleView = null;
            // If the service connection has dropped, the play intent also serves as the bind
            // intent; otherwise the UI refreshes at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                bound = true;
            }

            if (bound) {
                updatePlaybackUi();
            }
        }

    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still saves the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Requests an EXPAND from the manager through the application context; the bare playlist built
     * here gives the manager the path, id and modes, and the intent carries the four resource
     * array ids.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app378077.Radio193864.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio193864_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio193864/radio_playlist_378077_396765_193864";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The playlist is handed over statically before the service starts, because the intent
        // does not carry it.
        Radio193864_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio193864_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio193864_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio193864_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio193864_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio193864_playlist.json");
        // Saving after expanding makes the expanded list available to a later LOAD.
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll position and handles a pending auto-play.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio193864));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // listIndex is written by savePosition; a first run scrolls to 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            boolean isSamePlaylist;
            if (playlist != null && audioService != null) {
                // An explicit track beats needsAutoPlay; autoPlayTrack is reset after one attempt
                // even when the service is busy.
                if (autoPlayTrack >= 0) {
                    isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Reads as stopped, or paused on another playlist. Example: paused on this
                    // playlist does not restart, but paused on a different one plays the requested
                    // track.
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (needsAutoPlay) {
                    isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                        playTrack(0);
                    }
                }

                // needsAutoPlay is cleared only when both playlist and service exist, so the
                // request survives until the service connects.
                needsAutoPlay = false;
            }
        }

    }

    private boolean needsAutoPlay;
    /**
     * Mode settings go to a shared file named after AudioActivity, separate from
     * getPreferences(MODE_PRIVATE), which is private to this activity class.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    private boolean retainingInstance;
    /**
     * Called from onPause and before a refresh; a missing layout manager skips the save.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no item is fully visible, so the list is stored as starting at 0.
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // The playback state is stored by enum name and the current index as is,
                        // possibly -1.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Returns the stored mode if any, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored choice comes first, then the playlist's and the service's mode.
        String stored = getModePreferences().getString("PLAYLIST_MODE", null);
        // valueOf needs an exact constant name, which setShuffleMode writes with name().
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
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

    protected RecyclerView recyclerView;
    int appNameResId = -1;
    private int autoPlayTrack = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    protected LinearLayoutManager layoutManager;
    /**
     * Last title passed to setTrackTitle; saved as StatusText and compared against the no_track
     * string by the audio receiver.
     */
    private String statusText;
    /**
     * The toolbar refresh item, or null when the menu does not exist yet or the refresh action was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * True when refresh progress was requested before the menu existed; saved across recreation
     * and replayed in onCreateOptionsMenu.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh action stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 shows; its OK button and cancel reset it, and onSaveInstanceState uses
     * it to save the scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The item whose info dialog 3 is fetching; cleared when the fetch completes, fails, is
     * cancelled or the activity is destroyed.
     */
    AudioItem currentItem;
    private int toolbarColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * The running info fetch (stream, asset or remote), cancelled by onDestroy or by cancelling
     * dialog 3.
     */
    TrackInfoTask2 infoTask;
    private Toast statusToast = null;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TrackInfoTask cacheMonitor;
    private CacheSyncTask cacheSyncTask;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Runs about once a second while playing, updating the seek bar when one is cached and
     * otherwise only the time text; it stops reposting once the service is not playing.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        // A position of -1 still reaches setProgress, where ProgressBar clamps it
                        // to 0, while the time text shows "0:00".
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // The chain continues on the same view it ran on, which is why
                    // updatePlaybackUi and onStop remove it from both views.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio193864.this.progressRunner, 1000L);
                    }
                    return;
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio193864.this.progressRunner, 1000L);
                }
            }
        }
    };
    /**
     * Found only by resetProgress and dropped in onStop, so progressRunner updates the seek bar
     * only after a reset.
     */
    private SeekBar seekBar;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private int lastRotation = -1;
    private AudioCacheService audioCacheService;
    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Radio";

    /**
     * volatile makes a write, such as the one in the stream info error callback, visible to later
     * reads by isNewBadHtml.
     */
    volatile String lastBadHtml;
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio193864_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    @Override // MivorioActivity
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override // MivorioActivity
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override // MivorioActivity
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override // MivorioActivity
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * One Toast is reused, so rapid messages replace the text instead of queuing separate toasts.
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }

    }

    /**
     * -1 resolves the toolbar theme's primary color; any other value is used as is. With -1 and no
     * toolbar_theme attribute, toolbarColor keeps its previous value.
     */
    private void applyThemeColors(int themeTextColor) {
        int themeStyle;
        if (themeTextColor == -1) {
            themeStyle = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                themeTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeStyle));
                toolbarColor = themeTextColor;
            }
        } else {
            toolbarColor = themeTextColor;
        }

        toolbarTextColor = toolbarColor;
        themeStyle = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeStyle), toolbarColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN and the title and time text take the
        // same toolbarColor.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * A primary of -1 leaves the controls background unchanged; text is passed on, so a text value
     * of -1 also makes applyThemeColors resolve from the theme.
     */
    @Override // MivorioActivity
    protected void onToolbarSwatchReady(int primary, int text) {
        if (primary != -1) {
            controlsBackgroundColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(text);
    }

    private int controlsBackgroundColor;

    /**
     * Called when the service pauses on this playlist, from the audio receiver, the service
     * connection and the playlist receiver.
     */
    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Skipped while the time view is not yet found, since there is nothing to restore.
     */
    private void stopBlinking() {
        if (blinkRunner != null && timeCurrentView != null) {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears both the seek bar and the time text, looking up the seek bar if it was dropped.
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
     * Expands the refresh action view at once, or records the request when the menu does not exist
     * yet; once expanded the pending flag is cleared.
     */
    private void showRefreshAction() {
        boolean animating;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            animating = false;
        } else {
            // The menu is not ready yet; start the progress once it is created.
            animating = true;
        }

        refreshAnimating = animating;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }

    /**
     * Returns "radio_event": "Radio" lowercased plus "_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise the file at
     * the service's cached path must exist.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
    }

    // Hands the given playlist to the audio service, keeping the current track if the service already plays it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no playlist in the service the new one is handed over directly, without copying
            // a current index or playback state.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign newPlaylist to the playlist field first, so this compares
                // the service's list with the new one; a list that is not the same playlist
                // returns early and the service keeps its own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept if its item is the one playing;
                    // otherwise the playing item is searched in the new list by item, then by URI,
                    // and -1 is used when nothing is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index the new list cannot hold, including -1, leaves its current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * On connection the service is stored, the UI refreshed, blinking started if paused here, the
     * playlists reconciled, and a pending auto-play run.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService.
            Radio193864.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio193864.this.serviceBound = true;
            Radio193864.this.updatePlaybackUi();
            if (Radio193864.this.audioService != null && Radio193864.this.isPlayingThisPlaylist()
                    && Radio193864.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio193864.this.startBlinking();
            }

            // Playlist reconciliation needs both a playlist and a service.
            if (Radio193864.this.playlist != null && Radio193864.this.audioService != null) {
                Playlist serviceList = Radio193864.this.audioService.getPlaylist();
                // A non-empty service list that is the same playlist replaces the local one, so
                // the activity and service share one object and its current index.
                if (serviceList != null && serviceList.size() != 0) {
                    if (Radio193864.this.playlist.isSamePlaylist(serviceList)) {
                        Radio193864.this.playlist = serviceList;
                        Radio193864.this.audioService.playerType = 3;
                        Radio193864.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio193864.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An empty or missing service list gets the activity's playlist instead.
                    Radio193864.this.audioService.setPlaylist(Radio193864.this.playlist);
                    Radio193864.this.audioService.playerType = 3;
                    Radio193864.this.audioService.setAutoPlay(false);
                }

                // An explicit track takes priority and also cancels needsAutoPlay; otherwise
                // needsAutoPlay plays track 0.
                if (Radio193864.this.autoPlayTrack >= 0) {
                    Radio193864.this.playTrack(Radio193864.this.autoPlayTrack);
                    Radio193864.this.autoPlayTrack = -1;
                    Radio193864.this.needsAutoPlay = false;
                    return;
                }

                if (Radio193864.this.needsAutoPlay) {
                    Radio193864.this.playTrack(0);
                    Radio193864.this.needsAutoPlay = false;
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
            Radio193864.this.serviceBound = false;
        }
    };
    /**
     * On connection the cache service is pointed at its files and CacheSyncTask reconciles cache
     * states with the playlist and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio193864.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio193864.this.cacheBound = true;
            Radio193864.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio193864.this.audioCacheService.requestLoad("Radio193864_cache.dat");
            // A new task per connection; onStop cancels it and the next connection starts another.
            Radio193864.this.cacheSyncTask = new CacheSyncTask();
            Radio193864.this.cacheSyncTask.owner = Radio193864.this;
            Radio193864.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheMonitor is cleared together with the bound flag.
            Radio193864.this.cacheBound = false;
            Radio193864.this.cacheMonitor = null;
        }
    };
    private static boolean firstRun = true;
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Applies the manager's results: LOADED and EXPANDED replace the playlist, NOT_LOADED starts
     * an expand, SAVED is ignored and ERROR may hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context ctxt, Intent broadcast) {
            String action = broadcast.getAction();
            // Whether to hand the new list to the service is decided against the old playlist,
            // before it is replaced: true when the service has no list or holds the same playlist.
            boolean isCurrentPlaylist = false;
            if ("com.mivorio.dev396765.app378077.Radio193864.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager shares the result statically; repeat is reset to OFF and shuffle
                // comes from getShuffleMode.
                Playlist newPlaylist = Radio193864_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is saved straight back; the PLAYLIST_SAVED answer is
                    // ignored by this receiver.
                    savePlaylist();
                    // isCurrentPlaylist is only true with a non-null service, so the direct
                    // hand-over here cannot run without one.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio193864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from resources through an expand.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio193864.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio193864_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress started by expandPlaylist ends here, even when the manager
                // returned no playlist.
                hideRefreshAction();
            } else if (!"com.mivorio.dev396765.app378077.Radio193864.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app378077.Radio193864.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI, by hiding the refresh progress.
                String statusExtra = broadcast.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context ctxt, Intent broadcast) {
        }
    }

    /**
     * Updates title, time, buttons and blinking from the service's broadcasts; TRACK_CHANGED is
     * received but takes no action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context ctxt, Intent broadcast) {
            int position;
            String text;
            String action = broadcast.getAction();
            // Broadcasts are dropped unless the service holds this playlist, so another playlist's
            // playback never changes this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String state = broadcast.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                broadcast.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlaybackState name.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);

                switch (playState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button and a zeroed time so the
                        // controls respond before playback starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the blinking time; Playing and Preparing stop
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so per-row state matches the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when missing; the seek bar is updated only
                // if one is cached.
                if (seekBar != null) {
                    position = broadcast.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = broadcast.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = broadcast.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, a new text clears the title unless it
                // already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves it unchanged.
                text = broadcast.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }

            }
        }

    }

    /**
     * Reconciles the cache service's per-track state with the storage and the player on a
     * background thread, then redraws the list on the main thread if any state changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio193864 owner;

        @Override // AsyncTask
        protected final Object doInBackground(Object[] args) {
            // The owner's fields are read once at the start; later changes by the activity are not
            // seen during this run.
            Playlist playlist = owner.playlist;
            AudioService currentService = owner.audioService;
            boolean needsRefresh = false;
            if (playlist != null && owner.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts as readable, since only existence of cached files
                // is checked.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Only the QUEUED requeue below depends on downloads being allowed.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(currentService.getPlaylist());
                    // Outside this playlist an empty item stands in for the player's item when
                    // checking which track is playing.
                    AudioItem playerItem = samePlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayerItem = item.isSameAs(playerItem);
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached mark survives only with readable storage and the
                                    // file still present.
                                    if (!(storageReadable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemCached(url, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet marked cached becomes cached if
                                    // its file exists, otherwise NONE; either way the list
                                    // redraws.
                                    if (storageReadable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCached(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    needsRefresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Requeues QUEUED tracks when downloads are allowed, skipping
                                // non-downloadable and live items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isPlayerItem)) {
                                    // A PLAYING or STREAMING mark on a track the service is not
                                    // playing is downgraded to STOPPED.
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            // The player's own track gets STREAMING or PLAYING while playing and
                            // PAUSED while paused; this runs whether or not the cache service
                            // already had that URL.
                            if (samePlaylist && isPlayerItem) {
                                CacheItem.CacheState newState;
                                if (currentService.isPlaying()) {
                                    newState = currentService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    // A service that is neither playing nor paused leaves the
                                    // player's track state as it is.
                                    if (!currentService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                owner.audioCacheService.setItemStatus(url, newState);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached and DOWNLOADED marks are checked against
                    // the storage.
                    int count = playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageReadable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    owner.audioCacheService.setItemCached(url, false);
                                } else {
                                    // Entries that are neither cached nor DOWNLOADED need no
                                    // change and do not mark a refresh.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageReadable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCached(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                needsRefresh = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed for onPostExecute, which unboxes it.
            return new Boolean(needsRefresh);
        }

        @Override // AsyncTask
        protected final void onCancelled() {

        }

        @Override // AsyncTask
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            // A cancelled task or a missing recycler view skips the redraw.
            if (!this.isCancelled() && needsRefresh && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Fills the info fields for a live stream and opens dialog 2, posting the work to the handler
     * created on the main thread; it closes progress dialog 3 first.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        infoTask = null;
        currentItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio193864.this.removeDialog(3);
                    String sep;
                    // The shared empty stream info is compared by reference and shows only the
                    // item's title, with no server block.
                    if (info != null && info != TrackMetadata2.getEmptyStreamInfo()) {
                        sep = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        // A non-empty song title is placed under the item title after a blank
                        // line, using the system line separator twice.
                        if (description.length() > 0) {
                            Radio193864.this.trackInfoTitle = item.title + sep + sep + description;
                        } else {
                            Radio193864.this.trackInfoTitle = item.title;
                        }

                        StringBuilder shoutcastBuilder = new StringBuilder();
                        // A non-zero status shows the online text, zero the offline text; listener
                        // counts and bitrate follow on separate lines.
                        shoutcastBuilder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastBuilder.append(sep);
                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        shoutcastBuilder.append(sep);
                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        shoutcastBuilder.append(sep);
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        shoutcastBuilder.append(sep);
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        Radio193864.this.trackInfoShoutcast = shoutcastBuilder.toString();
                    } else {
                        Radio193864.this.trackInfoTitle = item.title;
                        Radio193864.this.trackInfoShoutcast = "";
                    }

                    Radio193864.this.trackInfoArtist = "";
                    Radio193864.this.trackInfoAlbum = "";
                    Radio193864.this.trackInfoYear = "";
                    Radio193864.this.trackInfoDescription = item.description;
                    Radio193864.this.trackInfoScrollY = 0;
                    Radio193864.this.showingTrackInfo = true;
                    Radio193864.this.showDialog(2);
                    String data;
                    // The analytics label records whether the URI differs from the last one that
                    // failed.
                    if (Radio193864.this.isNewBadHtml(item.uri)) {
                        data = "Valid 7.html";
                    } else {
                        data = "Invalid 7.html";
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", data);
                }
            });
        }

    }

    /**
     * Asks the manager to load the playlist file with the given age limit in milliseconds; it
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app378077.Radio193864.PlaylistManager.action.LOAD", null, this, Radio193864_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio193864_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not restore the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Dialog 3 is an indeterminate spinner shown while the info fetch runs; its
            // onPrepareDialog starts the fetch.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog so the next
                        // showDialog(3) builds a fresh one; with no running task nothing is done.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            currentItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields each time it is shown, which lets restored
        // fields reappear after recreation.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section hides its heading, divider and text together when its value is
                // empty; artist, album and year use the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only when there is a description,
                        // since that is the only section that can make the dialog scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the dialog has laid out its text;
                            // scrolling earlier would have no content height to move into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio193864.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3's preparation starts the fetch for currentItem: stream info for live items,
            // file metadata for assets, remote metadata otherwise.
            final AudioItem item = currentItem;
            if (item != null) {
                // Live streams use StreamInfoTask; a URL equal to lastBadHtml skips it and shows
                // the empty stream info at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        currentItem = item;
                        StreamInfoTask.LoadListener streamListener = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(TrackMetadata2 info) {
                                Radio193864.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only HTTP and bad-HTML errors mark the URL, so later requests
                                // for it skip the network fetch.
                                if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                    return;
                }

                currentItem = item;
                // The metadata callback closes dialog 3, fills artist, album and year from the
                // metadata, and opens dialog 2.
                MetadataCallback infoListener = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata metadata) {
                        infoTask = null;
                        currentItem = null;
                        removeDialog(3);
                        trackInfoTitle = metadata.title;
                        trackInfoAlbum = metadata.album;
                        trackInfoArtist = metadata.artist;
                        trackInfoYear = metadata.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Assets are read from the playlist folder when one is set. Example: folder
                // "radio" and URI "a.mp3" open "radio/a.mp3", while an empty folder opens "a.mp3".
                if (item.isAsset()) {
                    MetadataLoadTask metadataTask = new MetadataLoadTask(infoListener);
                    infoTask = metadataTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        // An asset that cannot be opened still shows dialog 2, with the item's
                        // title and description only.
                        ex.printStackTrace();
                        infoTask = null;
                        currentItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any item that is not a live stream or an asset goes to RemoteInfoTask with its
                // URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // A null item only removes the spinner and logs the error event.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Applies the mode to the local and service playlists, stores it for getShuffleMode, and shows
     * the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name so getShuffleMode can read it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Applies the mode to the service and the local playlist, stores it under REPEAT_MODE, and
     * toasts the message if given; loaded playlists get OFF in onCreate and
     * PlaylistManagerReceiver regardless of the stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Created with the activity on the main thread, so work posted from task callbacks runs on the
     * main thread.
     */
    private final Handler handler = new Handler();
    /**
     * True for a non-null URL that differs from the last failed one; null gives false, which sends
     * live items straight to the empty stream info.
     */
    private boolean isNewBadHtml(String htmlKey) {
        return htmlKey != null && !htmlKey.equals(lastBadHtml);
    }

}
