/*
 * Runs a radio playlist screen: it lists the tracks in a RecyclerView and drives playback through
 * a bound AudioService. It keeps per-track cache state in step through a bound AudioCacheService,
 * and it loads, expands and saves the playlist by sending intents to Radio68920_PlaylistManager.
 * Results come back as local broadcasts handled by three inner receivers. onStart binds both
 * services and registers the receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so most fields are valid only between those two calls. The field `playlist` is the shared
 * list that the adapter, the service hand-off, the cache sync task and the context-menu actions
 * all read. The screen also fetches track or stream metadata for an info dialog, and it can set a
 * track as ringtone, notification or alarm sound after the needed permissions are granted.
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
import android.content.res.Resources;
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
import java.util.concurrent.TimeUnit;

/**
 * Activity that is also the click target for the player buttons and the row-click and row-menu
 * listener for its AudioListAdapter. Almost all state lives in fields that are filled in onCreate,
 * restored from the saved Bundle, or set when the services connect, so most methods check for null
 * before they act.
 */
public class Radio68920 extends MivorioActivity 
implements View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {
    
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and restored in onCreate.
     * The stop and now-playing handlers compare it against the no_track string, so the placeholder
     * is not blanked.
     */
    private String statusText;
    /**
     * Static, so a single checker serves every instance. isParentReachable asks it with the
     * "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean enabled = true;
    /**
     * Set in onCreate, before onStart uses it to register the three receivers. It delivers only
     * in-process broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    private LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is held only while refreshPending keeps the item in the menu and
     * is null otherwise, which turns updateRefreshItem and stopRefreshAnimation into flag updates
     * only.
     */
    private MenuItem refreshItem;
    /**
     * Resource id of the app name, used as the fallback share text when no track text can be
     * built.
     */
    int appNameResId = -1;

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart registers
     * and assigns it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Until the service
     * connects it is null, and every caller checks for that first.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;

    /**
     * List shown by the adapter. It is replaced by the service's own instance when the service
     * already holds the same playlist, and by the manager's list on the PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED broadcasts.
     */
    private Playlist playlist;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It then selects
     * the cache-load and expand path instead of building the list locally. It is kept across
     * recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * URL whose stream-info request last failed with an HTTP or bad-HTML error. isNewTrackInfoHtml
     * rejects it, so a second request for that station shows empty stream info without going to
     * the network. It is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Set when the activity hands out a non-configuration instance and reset in onPause.
     */
    private boolean retaining;
    /**
     * True while the track info dialog is meant to be on screen. It is saved in the Bundle so a
     * recreated activity knows the dialog was open, and both of the dialog's close paths clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, and onPrepareDialog scrolls back to it when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the contents of DIALOG_TRACK_INFO. They are set by the metadata
     * callbacks or showTrackInfo, survive recreation through the Bundle, and each null or empty
     * one hides its section of the dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * The running metadata fetch, if any. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and it is set back to null when a result arrives or opening the
     * asset fails.
     */
    TrackInfoTask2 pendingInfoTask;

    /**
     * Mirrors whether bindService for the cache service succeeded, so onStart does not bind twice
     * and onStop only unbinds a live binding.
     */
    private boolean cacheBound;
    /**
     * Reconciliation task started each time the cache service connects. onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68920_activity_title);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Refills a dialog every time showDialog shows it. For the info dialog it copies the
     * trackInfo* fields into the views. For the progress dialog it starts the metadata fetch, so
     * the fetch restarts whenever the progress dialog is shown again, for example after
     * recreation.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView exists only after onCreateDialog has inflated it. showingTrackInfo
                // keeps a dialog that was already closed from being refilled.
                if (showingTrackInfo  &&  trackInfoView != null) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = null;
                        // An empty or missing title is replaced by the track_has_no_title string
                        // rather than leaving the title line blank.
                        if (trackInfoTitle != null  &&  trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    View tvh = null;
                    View tvl = null;

                    // Each optional section is made of three views: a heading, a divider line and
                    // the text. All three are shown together when the value is non-empty and
                    // hidden together otherwise. For example, an artist of "" hides the artist
                    // heading, line and text.
                    tvh = trackInfoView.findViewById(R.id.artist_heading);
                    tvl = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
                        if (tvh != null) tvh.setVisibility(View.VISIBLE);
                        if (tvl != null) tvl.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvh != null) tvh.setVisibility(View.GONE);
                        if (tvl != null) tvl.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    tvh = trackInfoView.findViewById(R.id.album_heading);
                    tvl = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
                        if (tvh != null) tvh.setVisibility(View.VISIBLE);
                        if (tvl != null) tvl.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvh != null) tvh.setVisibility(View.GONE);
                        if (tvl != null) tvl.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    tvh = trackInfoView.findViewById(R.id.year_heading);
                    tvl = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null  &&  trackInfoYear.length() > 0) {
                        if (tvh != null) tvh.setVisibility(View.VISIBLE);
                        if (tvl != null) tvl.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvh != null) tvh.setVisibility(View.GONE);
                        if (tvl != null) tvl.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    
                    // The stream statistics section. showTrackInfo fills it only for live streams
                    // whose stream info loaded, and the file-track callback always sets it to "".
                    tvh = trackInfoView.findViewById(R.id.shoutcast_heading);
                    tvl = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
                        if (tvh != null) tvh.setVisibility(View.VISIBLE);
                        if (tvl != null) tvl.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvh != null) tvh.setVisibility(View.GONE);
                        if (tvl != null) tvl.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    tvh = trackInfoView.findViewById(R.id.description_heading);
                    tvl = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Only the description section restores the scroll position, since the
                    // description is the part that can outgrow the dialog.
                    if (this.trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
                        if (tvh != null) tvh.setVisibility(View.VISIBLE);
                        if (tvl != null) tvl.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                // Scrolling before layout would find no content height to scroll
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (tvh != null) tvh.setVisibility(View.GONE);
                        if (tvl != null) tvl.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;

            // Preparing the progress dialog starts the fetch. Which fetch runs depends on the
            // item: stream info for live streams, embedded metadata for bundled assets, or remote
            // metadata for other files.
            case DIALOG_GETTING_TRACK_INFO:
                // pendingItem is set by the track-info context action, or restored in onCreate
                // when a fetch was in progress at save time.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A live stream whose URL equals lastBadHtml skips the network and goes
                        // straight to empty stream info.
                        if (isNewTrackInfoHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.LoadListener cb = new StreamInfoTask.LoadListener() {
                                @Override
                                public void onLoaded(TrackMetadata2 metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Both error kinds record the URL, so the next request for
                                    // this station takes the empty-info branch above.
                                    if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(cb);
                            pendingInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // The shared empty-info object. showTrackInfo compares against it by
                            // identity, so only the title and description are shown.
                            TrackMetadata2 metadata = TrackMetadata2.getEmptyStreamInfo();
                            showTrackInfo(item, metadata);
                        }
                    } else {
                        pendingItem = item;
                        // Used for file tracks. It clears the pending fetch, closes the progress
                        // dialog and opens the info dialog. Null metadata gives empty artist,
                        // album and year, and the stream section is always empty for these items.
                        MetadataCallback cb = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                pendingInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = item.title;
                                trackInfoArtist = metadata != null ? metadata.artist : "";
                                trackInfoAlbum = metadata != null ? metadata.album : "";
                                trackInfoYear = metadata != null ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                                Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                            }
                        };
                        // Bundled assets are read through a file descriptor from the AssetManager,
                        // and any other item is fetched by its uri.
                        if (item.isAsset()) {
                            MetadataLoadTask task = new MetadataLoadTask(cb);
                            pendingInfoTask = task;
                            AssetFileDescriptor afd = null;
                            try {
                                String dir = playlist != null ? playlist.folder : null;
                                String asset = item.uri;
                                // The asset path is relative to the playlist folder. For example,
                                // folder "radio" and uri "a.mp3" give "radio/a.mp3". A null or
                                // empty folder uses the uri alone.
                                if (dir != null  &&  !"".equals(dir)) {
                                    asset = dir + "/" + asset;
                                }
                                afd = getAssets().openFd(asset);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                // Opening the asset failed. The pending state is cleared so a
                                // later request can start over, and the dialog removal and error
                                // toast are posted through the handler.
                                ioe.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio68920.this, R.string.error_could_not_get_track_name, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(cb);
                            pendingInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No item to look up, so the progress dialog is removed and an error toast is
                    // shown instead of waiting for a result that will not come.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio68920.this, R.string.error_could_not_get_track_name, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Builds the screen: it inflates the player controls, wires the buttons, restores saved dialog
     * and refresh state, and then picks where the playlist comes from. The playlist either comes
     * from the manager's cache, or is built directly from resource arrays when no expansion is
     * needed.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68920_activity_title);

        // Replaces the stub with the radio control bar. Passing NO_ID to setInflatedId lets the
        // inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may be missing from the layout, so each lookup is checked. Clicks on them go
        // to onClick.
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

        // The list uses a linear layout manager. savePlaybackState and refreshListAdapter read and
        // restore its first visible row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the "not resolved yet" value for appNameResId.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when a track-info fetch was in progress at save time. It is used below to ask for a
        // fresh playlist load.
        boolean pendingInfo = false;
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState. Missing keys give false, null
            // or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingInfo = true;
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
                this.setTrackTitle(statusText);
            }

            // The refresh flags are restored, so onCreateOptionsMenu keeps the refresh item and
            // restarts its progress view if an expand was running.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Index of a track to start as soon as the service or the adapter is ready. -1 means
            // none. onServiceConnected or refreshListAdapter consumes it once.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, this call decides how the list is obtained. When it is already
        // loading or expanding, for example across a rotation, no new request is sent and the
        // pending broadcast delivers the list.
        if (!Radio68920_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68920_track_types, R.array.Radio68920_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // One day, which is 86,400,000 ms, is the accepted cache age. It drops to 0 when
                // the info dialog was open or a fetch was pending.
                long maxAge = TimeUnit.DAYS.toMillis(1);
                if (showingTrackInfo  ||  pendingInfo) {
                    maxAge = 0;
                }
                loadPlaylistFromCache(maxAge);
            } else {
                // No expansion needed, so the list is built synchronously from the title,
                // description, file and type arrays and shown at once, without a manager round
                // trip. Repeat starts OFF, and the id is the activity class name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68920/radio_playlist_378077_396765_68920";
                Playlist.PlaylistBuilder tracks = builder.fromResources(this, R.array.Radio68920_track_files, R.array.Radio68920_track_titles, R.array.Radio68920_track_descriptions, R.array.Radio68920_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshListAdapter();
            }
        } else {
            // Flags are recomputed only on a fresh start. After recreation they were restored from
            // the Bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio68920_track_types, R.array.Radio68920_track_files);
                refreshPending = playlistExpandable;
            }
            // An expand already in progress shows the refresh progress view, or records it for
            // when the menu is built.
            if (Radio68920_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, ll);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Returns false for a null uri and for the URL that last failed. For example, after a failed
     * fetch for "u", "u" gives false and any other uri gives true.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return (html != null  &&  !html.equals(lastBadHtml));
    }

    /**
     * Creates each dialog once, and removeDialog discards it. onPrepareDialog does the per-show
     * filling.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog rv = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                rv = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog ds = new ProgressDialog(this);
                ds.setMessage(getString(R.string.getting_track_info));
                ds.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog.
                // A later request then gets a fresh dialog.
                ds.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                rv = ds;
                break;

            default:
                rv = super.onCreateDialog(id);
                break;
        }
        return rv;
    }
    
    /**
     * Connection to AudioService. On connect it syncs the UI, shares the playlist with the service
     * and runs any pending autoplay. On disconnect it only drops the bound flag.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            // The service is reached through a reference held by the binder. The checks below
            // allow for get() returning null.
            AudioService asrv = (AudioService) sb.serviceRef.get();
            audioService = asrv;
            serviceBound = true;
            updatePlaybackUi();
            // onStop stops the blink, so it is restarted here if this playlist is paused.
            if (audioService != null  &&  isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist == null  ||  audioService == null) return;
            
            // If the service already holds the same playlist, its instance is adopted, so the
            // index and state seen here match the player. If the service has no tracks, it is
            // given this list. A different non-empty playlist in the service is left alone.
            Playlist list = audioService.getPlaylist();
            if (list != null  &&  list.size() != 0) {
                if (playlist.isSamePlaylist(list)) {
                    playlist = list;
                    // Every hand-off to the service in this class sets playerType to 3 and turns
                    // its autoplay off.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(list);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }

            // An explicit track from the intent wins over autoPlayFirst. Both flags are cleared,
            // so autoplay happens at most once per request.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
                return;
            }
            if (autoPlayFirst) {
                playTrack(0);
                autoPlayFirst = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Saves the scroll position and playback state to the activity's preferences each time the
     * screen leaves the foreground.
     */
    @Override protected void onPause() {
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED re-expands, SAVED reloads the cache with a one-day age
     * limit, and any other status does nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio68920_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Marks that the activity is being recreated with a retained instance. onPause clears the flag
     * again.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Writes every key that onCreate reads back. The pending item is stored only when a fetch is
     * in progress, and its presence is what tells onCreate that one was.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is shown. Otherwise
        // the key is left out and onCreate falls back to 0.
        if (showingTrackInfo  &&  trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Lowercases the type name and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback and cache services and registers the three local receivers. Each step is
     * guarded, so repeated onStart calls without an onStop do not bind or register twice.
     */
    @Override protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while one is outstanding. onStop clears it when it
        // unbinds.
        if (!serviceBound  &&  !serviceBinding) {
            serviceBinding = true;
            // The START intent doubles as the bind intent and carries player type 3.
            Intent si = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            si.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(si, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes the result of bindService, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the service's state, position, now-playing text, track change and error
        // broadcasts. AudioServiceReceiver ignores them unless the service is playing this
        // playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Manager replies for load, not-loaded, save, expand and error. They arrive here after
        // loadPlaylistFromCache, refreshPlaylist or savePlaylist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Does nothing until the service connects, and onServiceConnected then calls it again.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * releases everything onStart acquired. After this call audioService may still be set, but no
     * broadcasts arrive.
     */
    @Override protected void onStop() {
        super.onStop();
        if (playlistExpandable  &&  !Radio68920_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound  ||  serviceBinding) {
            // Unbinds even if the bind is still pending, since bindService was already called for
            // it.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping the cached title view makes the next updatePlaybackUi look it up and set the
        // title again.
        trackTitleView = null;
        seekBar = null;
        if (currentTimeView != null) {
            // Stops the one-second ticker that was posted on this view. The ticker may also repost
            // itself on the seek bar.
            currentTimeView.removeCallbacks(progressTicker);
        }

        stopRefreshAnimation();
        // onServiceConnected starts the blink again while paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The blink may have left the time hidden, so it is made visible again.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels an outstanding metadata fetch before the activity goes away, so its callback does
     * not run against a destroyed screen.
     */
    @Override protected void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Loads the banner into the same container that onCreate used.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, ll);
    }

    /**
     * The share item is shown as an action when shareAsAction is set. The refresh item is kept
     * only while refreshPending. progressWhenReady replays a refresh animation that was requested
     * before the menu existed.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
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
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shuffle items update the mode but leave handled false, so the superclass also sees them.
     * Repeat items are handled only when a playlist exists. Any unhandled id goes to the
     * superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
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

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text is built from the service when it has a track: the now-playing text,
            // unless it is the no_track placeholder, and then the uri for remote items. For
            // example, text "Song" and remote uri "u" give the listening_to text for "Song",
            // followed by " u". Without a service track, the playlist's current item is described
            // instead, and an empty result falls back to the app name.
            case R.id.share:
                String msg = "";
                if (audioService != null  &&  audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null  &&  nowPlaying.length() > 0  &&  !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null  &&  ai.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += ai.uri;
                    }
                } else {
                    if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                        msg = describeItem(playlist.getCurrentItem());
                    }
                }
                final String shareBody = msg.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : msg;
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll state first, then asks the manager to expand the list again and
            // shows progress.
            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68920");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through an intent to the service, using the stop action it
                    // supplies.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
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
     * Applies the manager's results. A loaded or expanded list replaces `playlist` with the
     * current repeat and shuffle modes and is passed on to the service when the service was
     * playing the old list. A not-loaded reply starts an expand. Expand errors stop the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, since afterwards the comparison would be
                // against the new list. A service with no playlist counts as the same.
                boolean queueWasSame = (audioService != null  &&
                    (audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSamePlaylist(playlist)));
                // getRepeatMode is always OFF, so every loaded list starts with repeat off.
                // Shuffle follows the stored preference.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Radio68920_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Lets the service adopt the list while keeping the current track's index.
                    setAndCheckPlaylist(playlist);
                    refreshListAdapter();
                    // The loaded list is sent back to the manager to be saved.
                    savePlaylist();
                    if (queueWasSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null  &&  isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached list came back, so it is rebuilt from the resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean queueWasSame = (audioService != null  &&
                    (audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Radio68920_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setAndCheckPlaylist(playlist);
                    refreshListAdapter();
                    if (queueWasSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    &&  "com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // on any other string. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus ps = PlaylistStatus.valueOf(error);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs while playback is paused. Each tick flips the elapsed-time view between visible and
     * invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Updates the control bar from service broadcasts. Every broadcast is dropped unless the
     * service's playlist is this one, error messages included.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String sstate = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // The state extra is the name of a PlaybackState constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sstate);
                switch (state) {
                    // Stopped resets the seek bar and time to zero, shows the play button and ends
                    // the blink. It blanks the title unless it already shows the placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing restarts the position ticker through updatePlaybackUi and shows the
                    // pause button.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // While preparing, the title is taken from the service and the position is
                    // reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // Every state change redraws the rows, so per-row playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar is updated only when it has already been looked up. The time
                    // text is updated either way.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // An empty update shows the no_track placeholder. A non-empty update that arrives
                // while stopped is blanked, unless the title already shows the placeholder.
                if (text != null  &&  text.length() != 0) {
                    if (audioService != null  &&  audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            &&  statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }

            else if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)
                    &&  "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Hands the list to the manager through its static holder and then starts the SAVE action. The
     * holder must be set before startService, since the manager reads it when it handles the
     * intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.action.SAVE", null, this, Radio68920_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68920_playlist.json");
        Radio68920_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Gives newList to the service while keeping what is playing. If the service's list differs in
     * content but is the same playlist, the current index is carried over to newList. If it is a
     * different playlist, the service keeps it and nothing is changed.
     */
    private void setAndCheckPlaylist(Playlist newList) {

        if (audioService == null  ||  newList == null) {
            return;
        }

        Playlist oldList = audioService.getPlaylist();
        if (oldList != null) {
            Playlist.prepare();
            // Callers pass `playlist` itself as newList, so this compares the service's list with
            // the new one.
            if (!oldList.matches(playlist)) {
                if (!oldList.isSamePlaylist(newList)) {
                    return;
                }

                // The old index is trusted only if it still points at the service's current item.
                // Otherwise the item is looked up in the new list, first by item and then by uri.
                // For example, if the current item was at index 4 and sits at index 2 in the new
                // list, the new list's current index becomes 2.
                int oldTrack = oldList.getCurrentIndex();
                if (oldTrack == -1  ||  !AudioItem.areSame(oldList.getItem(oldTrack), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        oldTrack = newList.indexOf(item);
                        if (oldTrack == -1) {
                            oldTrack = newList.indexOfUri(item.uri);
                        }
                    } else {
                        oldTrack = -1;
                    }
                }

                // An index of -1, or one out of range, leaves newList's own current index
                // unchanged.
                if (newList.isValidIndex(oldTrack)) {
                    newList.setCurrentIndex(oldTrack);
                }
            }

            // The new list reports the same playback state as the service, so rows show the right
            // indicator.
            newList.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newList);
        audioService.playerType = 3;
    }

    /**
     * Creates the adapter on first use and only swaps its playlist afterwards. It then restores
     * the saved scroll row and runs any pending autoplay once the service is bound.
     */
    private void refreshListAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(Radio68920.this, Radio68920.this, Radio68920.this, playlist, R.layout.audio_list_row_radio68920);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row saved by savePlaybackState. It is 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null  &&  audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the track starts when the service is stopped, or
                // when it is paused on a different playlist. A pause on this playlist is left
                // alone.
                if (audioService.isStopped()  ||  audioService.isPaused()  &&  !matches) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so the intent's track is tried only once.
                autoPlayTrack = -1;
            } else {
                // Without a requested track, autoplay of the first track happens only when
                // autoPlayFirst is set.
                if (!autoPlayFirst) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()  ||  audioService.isPaused()  &&  !matches) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    // Brings the cache state of each playlist item in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. The background work reads the activity's playlist
         * and services through it.
         */
        Radio68920 activity;

        /**
         * Runs off the main thread and returns TRUE when any cache entry was changed, which
         * onPostExecute uses to redraw the list. It stops early once cancelled.
         */
        @Override protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            AudioService currentService = activity.audioService;
            boolean changed = false;

            if (list != null  &&  activity.audioCacheService != null) {

                String state = Environment.getExternalStorageState();
                // Read-only storage still counts as readable, because cached files only need to
                // exist.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(state)  ||  Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (currentService != null) {
                    // playing is true only when the service holds this playlist. Only then can a
                    // row be marked as playing, streaming or paused.
                    boolean playing = list.isSamePlaylist(currentService.getPlaylist());
                    // AudioItem.empty() stands in when the service holds another list, so
                    // isCurrentTrack below is expected to be false for every row.
                    AudioItem np = playing ? currentService.getCurrentItem() : AudioItem.empty();
                    int end = list.size();
                    for (int i = 0; i < end; i++) {
                        if (isCancelled()) break;
                        AudioItem ai = list.getItem(i);
                        if (ai == null) continue;
                        String key = ai.uri;
                        boolean isCurrentTrack = ai.isSameAs(np);

                        // Items the cache has no entry for are skipped, except for the now-playing
                        // update below.
                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(key);
                            // A cached entry stays cached only while storage is readable and its
                            // file still exists. In every other case the cached flag is cleared.
                            if (ci.cached) {
                                if (!(storageReadable  &&  activity.isCacheFileValid(ci.fileName))) {
                                    activity.audioCacheService.setItemCached(key, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReadable  &&  activity.isCacheFileValid(ci.fileName)) {
                                    activity.audioCacheService.setItemCached(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // ds is read from the CacheItem fetched above. Queued items are queued
                            // again only when downloads are allowed, and never for live streams or
                            // items that cannot be downloaded.
                            CacheItem.CacheState ds = ci.state;
                            if (downloadAllowed  &&  ds == CacheItem.CacheState.QUEUED) {
                                if (ai.isDownloadable()  &&  !ai.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(ai.uri);
                                }
                            } else if ((ds == CacheItem.CacheState.PLAYING  ||  ds == CacheItem.CacheState.STREAMING)
                                    &&  (!playing || !isCurrentTrack)) {
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current row gets STREAMING or PLAYING while it plays and
                        // PAUSED while it is paused. A stopped service leaves the row as it is.
                        if (playing  &&  isCurrentTrack) {
                            if (currentService.isPlaying()) {
                                if (currentService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (currentService.isPaused()) {
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int end = list.size();
                    for (int i = 0; i < end; i++) {
                        if (isCancelled()) break;
                        AudioItem ai = list.getItem(i);
                        if (ai == null) continue;
                        String key = ai.uri;

                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(key);
                            if (ci.cached) {
                                if (storageReadable  &&  activity.isCacheFileValid(ci.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemCached(key, false);
                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReadable  &&  activity.isCacheFileValid(ci.fileName)) {
                                    activity.audioCacheService.setItemCached(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (list != null) {
                AudioCacheService cache = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and something changed.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (isCancelled()) return;

            if (changed  &&  activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only for a non-empty file name whose path, as resolved by the cache service, exists on
     * disk.
     */
    private boolean isCacheFileValid(String fileName) {
        return audioCacheService != null  &&  fileName != null  &&  fileName.length() > 0
                &&  new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Looks up the time view on first use and keeps it in currentTimeView.
     */
    private void setCurrentTimeText(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    private boolean blinkState = false;
    /**
     * Period, in milliseconds, of the position ticker while playing.
     */
    private static final int DELAY_PROGRESS_UPDATE_MILLI = 1000;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * On connect, the cache service is pointed at its data files, told to load this screen's
     * cache, and a fresh CacheSyncTask is started against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            AudioCacheService cache = (AudioCacheService) sb.serviceRef.get();
            audioCacheService = cache;
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68920_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio68920.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears pendingLoad along with the bound flag.
            pendingLoad = null;
        }
    };

    /**
     * Ids for showDialog and removeDialog. DIALOG_GETTING_TRACK_INFO is the progress dialog that
     * starts the fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        Resources r = getResources();
        String[] rv = r.getStringArray(R.array.activity_000_classes);
        return rv;
    }
    
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The ringtone request waiting for a permission, as a PERMISSION_REQUEST_* code and a track
     * index. -1 means none. They live across the settings screen and the permission prompt, and
     * are cleared once the request ends either way.
     */
    int pendingRingtoneType = -1;
    int pendingTrackIndex = -1;

    /**
     * Request codes are the PERMISSION_REQUEST_* values that ensureStoragePermission passes in.
     * Each grant maps to its RingtoneManager type, and pending values are cleared whatever the
     * outcome.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the code requestWriteSettingsPermission starts the settings screen with. The
            // result code is ignored, and the permission is checked directly instead.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1  &&  pendingTrackIndex != -1) {
                        int pt = pendingRingtoneType;
                        int ti = pendingTrackIndex;
                        // Write access is granted, so the request continues with the storage
                        // permission check.
                        ensureStoragePermission(pt, ti);
                    }
                } else {
                    // Still not allowed, so the pending request is dropped.
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private int displayRotation = -1;

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A color of -1 keeps the current bar color. The text color is passed on to applyToolbarTheme
     * as given.
     */
    @Override protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Default text and icon tint until a theme or swatch supplies one.
     */
    private int textColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * Picks the control-bar text color and tints the play, pause and stop icons, the title and the
     * time to match. A textColor of -1 means the color is taken from the toolbar theme when one
     * resolves, and otherwise the previous color stays.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // The accent falls back to the text color when no toolbar theme resolves.
        accentColor = this.textColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.textColor);
        }

        ImageView iv;
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise progressWhenReady is
     * set, and onCreateOptionsMenu starts the animation once the menu is built.
     */
    private void updateRefreshItem() {
        boolean pending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        progressWhenReady = pending;
    }

    /**
     * Clears progressWhenReady too, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Syncs the title, elapsed time and play/pause buttons with the service, but only when it is
     * playing this playlist. If the service is playing, the ticker is rescheduled.
     */
    private void updatePlaybackUi() {
        if (audioService != null  &&  isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only when the cached view was dropped, as after onStop or
                // playTrack. Otherwise the now-playing broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means the service has none, and it is shown as 0:00.
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing the callback before posting keeps at most one ticker pending on
                        // this view.
                        currentTimeView.removeCallbacks(progressTicker);
                        currentTimeView.postDelayed(progressTicker, DELAY_PROGRESS_UPDATE_MILLI);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * False while the service is unbound or when the service holds a different playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null  &&  playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // showPlay is true only while this playlist is playing. In that case the play button is
        // hidden and pause is shown, and in every other case it is the reverse.
        boolean showPlay = isPlaying  &&  isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it survives recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private TextView trackTitleView;

    /**
     * Refreshes the seek bar and time from the service, and reposts itself every
     * DELAY_PROGRESS_UPDATE_MILLI while the service is playing. It posts on the seek bar when one
     * was found and on the time view otherwise.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, DELAY_PROGRESS_UPDATE_MILLI);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, DELAY_PROGRESS_UPDATE_MILLI);
                    }
                }
            }
        }
    };

    /**
     * Stores the first fully visible row in the activity's preferences, using 0 when none is fully
     * visible. It also stores the playlist's state name and current index, and commits
     * synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)". Link items add " " and the uri. With no title only the uri is used, and a
     * non-empty result is wrapped in the "listening to" string.
     */
    private String describeItem(AudioItem item) {
        String rv = "";
        if (item != null) {
            if (item.title != null  &&  item.title.length() > 0) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean foundArtist = false;
                boolean foundAlbum = false;
                boolean foundYear = false;
                if (artist != null  &&  artist.length() > 0) {
                    foundArtist = true;
                }
                if (album != null  &&  album.length() > 0) {
                    foundAlbum = true;
                }
                if (year != null  &&  year.length() > 0) {
                    foundYear = true;
                }

                if (foundArtist  ||  foundAlbum  ||  foundYear) {
                    title += " (";
                    if (foundArtist) {
                        title += artist;
                        if (foundAlbum) {
                            title += ", " + album;
                        }
                        if (foundYear) {
                            title += ", " + year;
                        }
                    } else if (foundAlbum) {
                        title += album;
                        if (foundYear) {
                            title += ", " + year;
                        }
                    } else if (foundYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                rv = title;
            } else {
                if (item.uri != null  &&  item.uri.length() > 0) {
                    rv = item.uri;
                }
            }
        }

        return rv.length() > 0 ? getString(R.string.listening_to, rv) : "";
    }

    /**
     * Before Android M no special permission is needed to change system settings, so the result is
     * true.
     */
    private boolean canWriteSettings() {
        boolean rv = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rv = Settings.System.canWrite(this);
        }
        return rv;
    }

    /**
     * Used both as the ringtone kind passed through the menu and as the permission request code.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * If the telephony service cannot be obtained, the device is treated as a phone. A phone type
     * of NONE means it is not.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no cached list is
     * young enough.
     */
    private void loadPlaylistFromCache(long maxAgeInMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.action.LOAD", null, this, Radio68920_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68920_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(loadIntent);
    }

    /**
     * Remembers the request and asks the user to open the write-settings screen. On OK,
     * onActivityResult with code 50 continues the request. Any other button, or cancelling, drops
     * it.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app directly.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Starts a fresh expand. An empty list with the same path, id and modes is placed in the
     * manager's holder, and the intent names the resource arrays to expand from and asks for the
     * result to be saved. The reply arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void refreshPlaylist() {
        Intent refreshIntent = new Intent("com.mivorio.dev396765.app378077.Radio68920.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68920_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68920/radio_playlist_378077_396765_68920";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio68920_PlaylistManager.setCurrentPlaylist(builder.build());
        refreshIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68920_track_files);
        refreshIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68920_track_titles);
        refreshIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68920_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68920_track_types);
        refreshIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68920_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        updateRefreshItem();
    }

    /**
     * Applies the mode to the service and the shown list, and stores it in the audio preferences.
     * The optional message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null  &&  msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on both the shown list and the service's queue, since they may be different
     * instances. The mode is stored as the preference that getShuffleMode reads first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist queue = null;
        if (audioService != null) {
            queue = audioService.getPlaylist();
        }
        if (queue != null) {
            queue.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null  &&  msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Returns the stored choice; without one, the playlist's, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String stored = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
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

    /**
     * Clears the pending fetch and does all the dialog work on the handler, since the stream-info
     * callback may not arrive on the main thread. For example, item title "Station" with song
     * "Song" gives the title "Station", two line breaks and "Song". The stream section lists
     * status, listeners, peak, maximum and bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";

                    // The empty-info object is matched by identity. It shows only the item title
                    // and description.
                    if (metadata != null  &&  metadata != TrackMetadata2.getEmptyStreamInfo()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String title = item.title;
                        String songTitle = metadata.getSongTitle();
                        if (songTitle.length() > 0) {
                            title += lineSeparator + lineSeparator + songTitle;
                        }
                        Radio68920.this.trackInfoTitle = title;
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status is shown as online.
                        boolean isOnline = (metadata.status != 0);
                        sb.append(getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                          .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                          .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                          .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                          .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcast = sb.toString();
                    } else {
                        Radio68920.this.trackInfoTitle = item.title;
                    }
                    Radio68920.this.trackInfoShoutcast = shoutcast;
                    Radio68920.this.trackInfoArtist = "";
                    Radio68920.this.trackInfoAlbum = "";
                    Radio68920.this.trackInfoYear = "";
                    Radio68920.this.trackInfoDescription = item.description;
                    Radio68920.this.trackInfoScrollY = 0;
                    Radio68920.this.showingTrackInfo = true;
                    Radio68920.this.showDialog(DIALOG_TRACK_INFO);

                    String analyticsAction = "Show Track Info";
                    // The analytics label says whether the uri is the last one that failed.
                    boolean isValid = isNewTrackInfoHtml(item.uri);
                    String analyticsLabel = isValid ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", analyticsAction, analyticsLabel);
                }
            });
        }
    }

    /**
     * Reuses a single Toast, so a new message replaces the one on screen instead of queueing. Null
     * or empty text shows nothing.
     */
    private void showToast(String str) {
        if (str == null  ||  str.length() <= 0) return;
        if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (statusToast != null) {
            statusToast.setText(str);
            statusToast.show();
        }
    }

    private Toast statusToast = null;

    /**
     * serviceBound is true while connected. serviceBinding marks a bind that has been requested
     * but not released, so onStart does not bind again and onStop still unbinds it.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private int accentColor = 0xdfffffff;
    private  static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private  static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private AudioCacheService audioCacheService;
    private TrackInfoTask pendingLoad;
    /**
     * Track to start once playback is possible. -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Keeps the refresh item in the menu when the playlist can be expanded.
     */
    private boolean refreshPending;
    private boolean progressWhenReady;
    private boolean autoPlayFirst;
    /**
     * Gate the context-menu entries and their handlers. Ringtone also needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * type is a PERMISSION_REQUEST_* code. With storage permission granted it maps straight to a
     * RingtoneManager type and clears the pending request. Otherwise it shows a rationale dialog
     * or asks directly, using type as the request code, and onRequestPermissionsResult finishes
     * the request.
     */
    private void ensureStoragePermission(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int result = ContextCompat.checkSelfPermission(this, permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType holds the same value as type, so the request
                                // code still matches onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio68920.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by `which`.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and that the track is not a live stream. Then SetRingtoneService is started with
     * the item, the playlist folder and the type. Each failed check shows its own toast instead.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the phone ringtone needs telephony. Notification and alarm sounds are
                    // allowed on any device.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display name for a RingtoneManager type, used in error toasts. Any other type throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String rv = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                rv = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                rv = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                rv = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return rv;
    }
    
    /**
     * Inflated once by onCreateDialog for the info dialog.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched, or null. It is parcelled into the saved state while a
     * fetch runs.
     */
    AudioItem pendingItem;

    /**
     * Makes index current, then hands the playlist to the service and starts PLAY for that index.
     * The item is looked up through the adapter, and nothing is sent to the service when the
     * adapter has no item there.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                startService(intent);
                // Forces updatePlaybackUi to set the title again for the new track.
                trackTitleView = null;
                // If the service is not bound yet, the play intent is also used to bind, and
                // onServiceConnected then refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * A shared preferences file holding the repeat and shuffle choices. It is separate from
     * getPreferences, which keeps this screen's scroll and playback state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Always OFF: every load starts with repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Handles the control-bar buttons. Play sends the current index, or 0 without a playlist.
     * Previous and next go to the service when it is playing this playlist, and otherwise only
     * move the local current item and redraw.
     */
    @Override public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            switch (id) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio68920");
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
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode that
                // getShuffleMode reports.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffle = getShuffleMode();
                    if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffle = Playlist.ShuffleMode.SHUFFLE;
                        setPlaylistMode(shuffle, getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                        setPlaylistMode(shuffle, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A null mode
                    // counts as OFF.
                    Playlist.RepeatMode repeat = playlist != null  &&  playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeat) {
                        case ALL_TRACKS:
                            repeat = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeat, getString(R.string.repeat_is_off));
                            break;

                        case OFF:
                            repeat = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeat, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            repeat = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Each entry uses the row index as its item id and the action as its group, which
     * onContextItemSelected decodes. Nothing is added for an invalid index.
     */
    @Override public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
                if (item != null) {
                    String title = item.title;
                    menu.setHeaderTitle(title);

                    menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed  &&  hasTelephony()) {
                    menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Group ids for context-menu entries. They are distinct from each other and from the 11 to 19
     * range further down.
     */
    static final int GROUP_RINGTONE = 1;
    static final int GROUP_NOTIFICATION = 2;
    static final int GROUP_ALARM = 3;
    static final int GROUP_SHARE = 4;
    static final int GROUP_TRACK_INFO = 6;
    /**
     * Created when the activity is built, so posted work runs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * A negative index means no row and is ignored.
     */
    @Override public void onTrackClick(int index) {
        if (index < 0) return;
        
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68920");
    }

    /**
     * The item id is the row index, and -1 is passed to the superclass. Each group checks its own
     * gate and the state it needs before acting.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            boolean isLiveStream = ai.type.isLiveStream();
                            pendingItem = ai;
                            // Showing the progress dialog makes onPrepareDialog start the fetch
                            // for pendingItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (!shareAllowed) break;
                    String msg = "";
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            msg = describeItem(track);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            break;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                    final String shareBody = msg.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : msg;
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    startActivity(sharingIntent);
                    break;

                case GROUP_ALARM:
                    if (!alarmAllowed) break;
                    // Changing a system sound first needs write-settings access, then storage
                    // permission.
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;

                case GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    break;

                // Downloads the track and plays it once the download finishes. The play request
                // travels as a PendingIntent to the cache service, together with a PendingIntent
                // that reloads the saved playlist, so playback can start even if this screen is
                // gone.
                case GROUP_PLAY_STREAM:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null  &&  ai.isDownloadable()  &&  !ai.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist list = playlist;
                            String title = ai.title;
                            Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                            if (list != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68920_PlaylistManager.getActionPrefix());
                            if (title != null  &&  !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio68920_PlaylistManager.buildLoadIntent(this, "Radio68920_playlist.json");
                            // The load intent and the autoplay intent each take their own request
                            // code from IdGenerator.next(). PendingIntents with the same request
                            // code and equal intents would otherwise resolve to the same token.
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent == null) {
                                // If no PendingIntent could be created, an error is shown and
                                // nothing is downloaded.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (audioCacheService != null) {
                                // The bound cache service is called directly. Without it, a
                                // DOWNLOAD intent carries the same uri and autoplay intent.
                                audioCacheService.download(ai.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio68920");
                        }
                    }
                    break;

                // Queues the download without autoplay. Live streams and items that cannot be
                // downloaded are skipped.
                case GROUP_CACHE_STREAM:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null  &&  ai.isDownloadable()  &&  !ai.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(ai.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL_CACHING:
                    if (playlist != null  &&  audioCacheService != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;

                case GROUP_PLAY_LOCALLY:
                case GROUP_PLAY_CACHE:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68920");
                    break;

                // Pause and stop act only when the row is the service's current track on this
                // playlist, so the menu cannot stop some other track.
                case GROUP_PAUSE:
                    if (audioService != null  &&  playlist != null
                            &&  playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case GROUP_STOP:
                    if (audioService != null  &&  playlist != null
                            &&  playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Resets the stored playback progress of the row to 0. If the row is the one
                // playing, the player is released first. The list is redrawn only when something
                // was reset.
                case GROUP_PRUNE_TO_HERE:
                    if (audioService != null  &&  playlist != null) {
                        boolean pruned = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            pruned = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            pruned = true;
                        }
                        if (pruned) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                case GROUP_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(ai.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", ai.uri);
                                startService(deleteIntent);
                            }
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
     * Group ids for playback and cache actions, matched in onContextItemSelected.
     */
    private static final int GROUP_PLAY_LOCALLY = 14;
    private static final int GROUP_PLAY_CACHE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_PRUNE_TO_HERE = 18;
    private static final int GROUP_PLAY_STREAM = 11;
    private static final int GROUP_CACHE_STREAM = 12;
    private static final int GROUP_CANCEL_CACHING = 13;
    private static final int GROUP_DELETE_CACHED = 19;
    
}
