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

public class Radio68922 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of this class; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Resource id of the app name, -1 until onCreate looks it up through AppInfo; the share paths
     * use it for the fallback "listening to" text when a track yields no description.
     */
    int appNameResId;
    protected RecyclerView recyclerView;
    /**
     * True when the track resource arrays describe a playlist that Radio68922_PlaylistManager must
     * expand; it picks the load path in onCreate and onRestart, makes onStop save the playlist,
     * and survives recreation through the saved bundle.
     */
    private boolean playlistExpandable;

    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested records that
     * bindService was already called; onStart binds only when both are false, and onStop unbinds
     * when either is set, so a bind still waiting for its connection is released too.
     */
    private boolean serviceBound;

    private boolean bindRequested;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop it
     * can still point at the last service; uses check it for null first.
     */
    private AudioService audioService;

    /**
     * Refresh menu item, held only while the menu keeps it (needRefreshAction true);
     * showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is set, and it is saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * turns out to be expandable.
     */
    private boolean needRefreshAction;
    protected LinearLayoutManager layoutManager;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
     * updatePlaylistView and onServiceConnected first sees both a playlist and a service consumes
     * it and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 is played once playlist and service
     * are both available, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private int displayRotation;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TrackInfoTask trackInfoTask;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Last text put in the track title view, kept even when the view is missing; it is saved in
     * the bundle and compared against the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;
    private CacheSyncTask cacheTask;
    /**
     * pendingRequestCode (1 ringtone, 2 notification sound, 3 alarm) and pendingTrackIndex carry
     * one set-sound request across the write-settings screen, the storage permission dialog and
     * the runtime permission callback; -1 means nothing is pending, and the flows reset both to -1
     * when they finish or are cancelled.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * Single reused Toast, so quick mode toggles replace the shown text instead of queueing one
     * toast per tap.
     */
    private Toast toast;
    /**
     * toolbarColorValue tints the control icons and texts; it starts as 0xdfffffff (white with
     * alpha 0xdf) until applyThemeColors replaces it, and secondaryColor follows it or the theme's
     * accent.
     */
    private int toolbarColor;
    private int toolbarColorValue;
    private int secondaryColor;
    /**
     * Flags deciding which set-sound and share entries the track context menu offers and which of
     * those selections onContextItemSelected acts on; the constructor enables only sharing.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * Whether the share item appears in the options menu, where it is forced to an always-shown
     * action.
     */
    private boolean shareVisible;

    /**
     * True while the track info dialog should be on screen; cleared by its OK button or by
     * cancelling it, and saved so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Text sections for the info dialog; onPrepareDialog hides any section that is null or empty,
     * and all of them are written to and restored from the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; freshly loaded info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched; it must be set before
     * showDialog(TYPE_GETTING_TRACK_INFO) because onPrepareDialog reads it, and a non-null value
     * restored from the bundle means a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running details loader, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask2 loadTask;
    /**
     * URL of the last live stream whose status page failed with ERROR_BAD_HTML; isNewBadHtml
     * compares against it so a repeat request for that URL shows empty stream info without loading
     * again. Being volatile, a write made by the loader's error callback is visible to later reads
     * on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Dialog ids for showDialog: the filled-in info dialog and the indeterminate progress dialog
     * shown while details load.
     */
    private static final int TYPE_TRACK_INFO = 2;
    private static final int TYPE_GETTING_TRACK_INFO = 3;

    /**
     * Sets the -1 sentinels for unresolved ids, pending requests and autoplay, the stream player
     * type, the default control tint and the menu flags before any lifecycle call runs.
     */
    public Radio68922() {
        appNameResId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;

        toast = null;
        toolbarColorValue = 0xdfffffff;
        secondaryColor = toolbarColorValue;

        serviceBound = false;
        bindRequested = false;

        ringtoneMenuEnabled = false;
        notificationMenuEnabled = false;
        alarmMenuEnabled = false;
        shareMenuEnabled = true;
        shareVisible = true;
        displayRotation = -1;
        autoPlayTrack = -1;

        mediaPlaylist = null;
        blinkVisible = false;
    }

    /**
     * Builds the share text for one item. An untitled item yields its URI alone; a titled item
     * yields the title plus a bracketed list of whichever of album, artist and year are non-empty,
     * in that order, with the URI appended after a space for remote items. For example title
     * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". A non-empty result
     * is wrapped in the listening_to string; a null item or nothing to say gives "".
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            String nowPlayingText = item.title;
            if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                String desc = item.uri;
                if ((desc != null) && (desc.length() > 0)) {
                    s = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only non-empty parts are listed, joined by ", "; with none of them the title is
                // used bare, without brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    s = nowPlayingText + " (";
                    if (hasAlbum) {
                        s = s + album;
                        if (hasArtist) {
                            s = s + ", " + artist;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasArtist) {
                        s = s + artist;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    s = s + ")";
                } else {
                    s = nowPlayingText;
                }
                // Remote items get their URI appended so the shared text carries the address; the
                // untitled branch above already uses the URI on its own and skips this step.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + item.uri;
                }
            }
        }
        // An empty description stays empty, so callers can fall back to the app name.
        return (s.length() > 0) ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Plays the tapped row; negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored. After starting playback it logs a Play event.
     */
    @Override
    public final void onTrackClick(int trackPosition) {
        if (trackPosition < 0) {
            return;
        }
        playTrack(trackPosition);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68922");
    }

    /**
     * Fills the long-press menu for one row. Each entry's group id names the action (6 info, 1
     * ringtone, 2 notification sound, 3 alarm, 4 share) and its item id carries the track index,
     * which onContextItemSelected reads back. Without a playlist or with an index outside it the
     * menu stays empty; an index whose item is null gets a generic header and no info entry.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int id) {
        AudioItem audioItem = (mediaPlaylist != null && mediaPlaylist.isValidIndex(id)) ? mediaPlaylist.getItem(id) : null;

        if (mediaPlaylist != null) {
            if (mediaPlaylist.isValidIndex(id)) {
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, id, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
            } else {
                return;
            }
        } else {
            return;
        }
        // The ringtone entry is offered only when isPhoneAvailable holds, the same test
        // setRingtoneOfType applies before setting a ringtone.
        if (ringtoneMenuEnabled) {
            if (isPhoneAvailable()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, id, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68922_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Request 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted and a request is still
     * parked, it continues into the storage-permission step; if not, the parked request is
     * dropped. The superclass sees every result afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int res, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1) {
                        if (pendingTrackIndex != -1) {
                            setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                        }
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, res, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators. Play, pause and stop need
     * a known service and do nothing without one; prev and next fall back to moving the local
     * cursor when the service is busy with something else.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, 0 when there is no playlist; player type 3 is set both on the
                    // service and in the intent extra.
                    if (audioService != null) {
                        audioService.setPlaylist(mediaPlaylist);
                        audioService.playerType = 3;

                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (mediaPlaylist != null) ? mediaPlaylist.getCurrentIndex() : 0;
                        startIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        startService(startIntent);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio68922");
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
                    // If the service is playing this playlist it moves the track itself; otherwise
                    // only the local cursor moves and the list is redrawn so the highlighted row
                    // follows, without starting playback.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (mediaPlaylist != null) {
                        mediaPlaylist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (mediaPlaylist != null) {
                        mediaPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on, so the next tap turns it off.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                    // playlist or null mode as OFF; for example a playlist on ALL_TRACKS goes to
                    // OFF and shows repeat_is_off.
                    Playlist.RepeatMode r = (mediaPlaylist != null) && (mediaPlaylist.repeatMode != null) ? mediaPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (r) {
                        case OFF:
                            r = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(r, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            r = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(r, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            r = Playlist.RepeatMode.OFF;
                            setRepeatMode(r, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Dispatches a context-menu choice: the item id is the track index and the group id the
     * action. Besides the groups onCreateTrackMenu adds, groups 11 to 19 cover download-and-play,
     * queued download, cancelling a download, playing, pausing, stopping, resetting saved progress
     * and deleting a cached file. A listed group returns true even when its preconditions fail and
     * nothing happens; other groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackNumber = item.getItemId();
        if (trackNumber != -1) {
            switch (item.getGroupId()) {
                // Set-sound requests first need the write-settings permission; with it they go on
                // to the storage-permission check, without it the user is asked and the request is
                // parked in the pending fields.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackNumber);
                        } else {
                            requestWriteSettingsPermission(1, trackNumber);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackNumber);
                        } else {
                            requestWriteSettingsPermission(2, trackNumber);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackNumber);
                        } else {
                            requestWriteSettingsPermission(3, trackNumber);
                        }
                    }
                    break;
                // Share builds a plain-text ACTION_SEND from describeItem, falling back to the app
                // name; a missing playlist or item shows an error toast instead.
                case 4:
                    if (shareMenuEnabled) {
                        Playlist playlist = mediaPlaylist;
                        int resId = -1;
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackNumber);
                            if (audioItem != null) {
                                String desc = describeItem(audioItem);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                            } else {
                                resId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            resId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Info only records the item and opens the progress dialog; the loading itself
                // starts in onPrepareDialog, which reads pendingItem, so the assignment must come
                // before showDialog.
                case 6:
                    if (mediaPlaylist != null) {
                        AudioItem audioItem = mediaPlaylist.getItem(trackNumber);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;

                            showDialog(TYPE_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download-and-play applies only to downloadable, non-live items. The cache
                // service receives a PendingIntent for an AudioService PLAY intent naming this
                // track, the playlist id, the manager's action prefix and the title, and that
                // intent in turn carries a PendingIntent that asks the playlist manager to load
                // the saved playlist JSON.
                case 11:
                    if (mediaPlaylist != null) {
                        AudioItem audioItem = mediaPlaylist.getItem(trackNumber);
                        if ((audioItem != null) &&
                                (audioItem.isDownloadable()) &&
                                (!audioItem.type.isLiveStream())) {
                            // Each PendingIntent gets a fresh request code from IdGenerator;
                            // PendingIntents differing only in extras would otherwise match an
                            // existing one and, with flags 0, reuse its old extras.
                            int nextRequestCode = IdGenerator.next();
                            Playlist p = mediaPlaylist;
                            String trackName = audioItem.title;
                            Intent autoplayIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackNumber);
                            autoplayIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                autoplayIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", p.id);
                            }

                            String prefix;
                            prefix = Radio68922_PlaylistManager.getActionPrefix();
                            autoplayIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if ((trackName != null) && (!trackName.isEmpty())) {
                                autoplayIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", trackName);
                            }

                            Intent playlistManagerIntent = Radio68922_PlaylistManager.createLoadIntent(this, "Radio68922_playlist.json");
                            autoplayIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));

                            PendingIntent pending = PendingIntent.getService(this, nextRequestCode, autoplayIntent, 0);
                            if (pending != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                                // play PendingIntent, which starts the service if needed.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pending);
                                } else {
                                    Intent startIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                    startIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pending);
                                    startService(startIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio68922");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            break;
                        }
                    }
                    break;
                // Queued download uses the same eligibility test as download-and-play but sends no
                // autoplay request.
                case 12:
                    if (mediaPlaylist != null) {
                        AudioItem audioItem = mediaPlaylist.getItem(trackNumber);
                        if ((audioItem != null) &&
                                (audioItem.isDownloadable()) &&
                                (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent msgIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                msgIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                startService(msgIntent);
                            }
                            break;
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // here.
                case 13:
                    if ((mediaPlaylist != null) &&
                            (cacheService != null)) {
                        AudioItem audioItem = mediaPlaylist.getItem(trackNumber);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            break;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackNumber);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68922");
                    break;
                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track, so a menu on another row cannot pause or stop what is
                // playing; autoplay is turned off first.
                case 16:
                    if ((mediaPlaylist != null)
                            && (audioService != null)
                            && (mediaPlaylist.isSamePlaylist(audioService.getPlaylist()))
                            && (mediaPlaylist.isCurrentIndex(trackNumber))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if ((mediaPlaylist != null)
                            && (audioService != null)
                            && (mediaPlaylist.isSamePlaylist(audioService.getPlaylist()))
                            && (mediaPlaylist.isCurrentIndex(trackNumber))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets the stored playback position of the track to 0. For the current track of
                // this playlist the player is released first; the list is redrawn only if
                // something changed, and without a cache service a non-current track is left as it
                // was.
                case 18:
                    if ((mediaPlaylist != null)
                            && (audioService != null)) {
                        boolean update = false;
                        if ((mediaPlaylist.isSamePlaylist(audioService.getPlaylist()))
                                && (mediaPlaylist.isCurrentIndex(trackNumber))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();

                            if (cacheService != null) {
                                cacheService.setProgress(mediaPlaylist.getUri(trackNumber), 0);
                            }

                            update = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(mediaPlaylist.getUri(trackNumber), 0);
                                update = true;
                            }
                        }

                        if (update) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly through the bound cache service or through a
                // DELETE intent to it.
                case 19:
                    if (mediaPlaylist != null) {
                        AudioItem audioItem = mediaPlaylist.getItem(trackNumber);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent delIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                startService(delIntent);
                            }
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Reached by every listed group, whether or not its action ran.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in order: controls, list, restored state, intent extras, then the
     * playlist itself, which can come from the resource arrays, from a saved JSON file through the
     * playlist manager, or from a manager already busy loading or expanding. Ads, volume stream,
     * rotation and colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68922_activity_title);

        // The music_controls stub is replaced by the radio control layout;
        // setInflatedId(View.NO_ID) leaves the inflated root's own id in place, and a null
        // inflation result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already held, and each click goes to onClick.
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

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // item updates do not force a relayout of its parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Local flag that starts from the saved ShowingTrackInfo and also becomes true when a
        // details fetch was in progress, while the field keeps only the saved value; the playlist
        // load below treats either as a reason to pass a maximum age of 0.
        boolean showingTrackInfo = false;

        if (savedInstance != null) {
            showingTrackInfo = (savedInstance.getBoolean("ShowingTrackInfo"));
            this.showingTrackInfo = showingTrackInfo;

            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstance.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);

            // A restored status text goes straight back into the title view.
            statusText = savedInstance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to start once the playlist and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent: a fresh start
        // only works out expandability, and an ongoing expand shows refresh progress; the result
        // arrives later through PlaylistManagerReceiver.
        if (Radio68922_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstance == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio68922_track_types, R.array.Radio68922_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio68922_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Expandable playlists are loaded from the saved JSON; the rest are built
            // synchronously from the parallel resource arrays of files, titles, descriptions and
            // types.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68922_track_types, R.array.Radio68922_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally 24 * 60 * 60 * 1000 = 86,400,000 ms is passed as the maximum age; with
                // track info shown or loading, 0 is passed instead.
                long maxAge = (!this.showingTrackInfo && !showingTrackInfo) ? (24 * 60 * 60 * 1000L) : 0L;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = "Radio68922/radio_playlist_378077_396765_68922";
                builder = builder.fromResources(this,
                        R.array.Radio68922_track_files,
                        R.array.Radio68922_track_titles,
                        R.array.Radio68922_track_descriptions,
                        R.array.Radio68922_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, the same one refreshPlaylist builds
                // with; shuffle comes from preferences and repeat starts OFF.
                builder.id = getClass().getName();
                mediaPlaylist = builder.build();
                updatePlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no picked colour yet, so the tint comes from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs once; later showDialog calls reuse them through
     * onPrepareDialog until removeDialog discards them. The info dialog keeps its inflated view in
     * trackInfoView for filling, and both its OK button and cancelling clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TYPE_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Cancelling the progress dialog stops the loader, forgets the item and removes the
            // dialog so a fresh one is created next time; when no loader is set, cancelling
            // changes nothing here.
            case TYPE_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(TYPE_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Builds the options menu: share becomes an always-visible action with its icon or is removed,
     * and refresh is kept only when needRefreshAction holds. A progress request that came in
     * before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner again once the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    /**
     * Cancels a running details loader so its callbacks do not open dialogs on a finished
     * activity, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options items; handled stays true unless a case clears it, and unhandled items go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh saves the list scroll and play state first, then asks the manager to
                // expand the playlist again and shows progress.
                savePlaybackState();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68922");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.repeat_mode_off:
                if (mediaPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (mediaPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (mediaPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // Shuffle items change the mode but report unhandled, so the superclass also sees
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Share prefers the service's now-playing text, ignoring the no_track placeholder, and
            // appends the current item's URI for remote items. Without a service track it
            // describes the local current item, and with nothing at all it falls back to the app
            // name.
            case R.id.share:
                String title = "";
                Playlist playlist = mediaPlaylist;
                AudioItem playingItem;
                if ((audioService != null)
                        && (audioService.hasTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) &&
                            (nowPlaying.length() > 0) &&
                            (!nowPlaying.equals(getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    playingItem = audioService.getCurrentItem();
                    if ((playingItem != null) &&
                            (playingItem.isRemote())) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + playingItem.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    AudioItem current = playlist.getCurrentItem();
                    title = describeItem(current);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(i);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Each pause stores the list position and play state, so updatePlaylistView can scroll back to
     * the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the trackInfo fields
     * into the view, hiding the heading, divider and text of each empty section; for the progress
     * dialog it starts the loader that fits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TYPE_TRACK_INFO: {
                // Skips filling when the info is no longer meant to be visible or the view was
                // never inflated.
                if ((!showingTrackInfo) || (trackInfoView == null)) {
                    break;
                }
                TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    String s = trackInfoTitle;
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if ((s == null) || (s.length() == 0)) {
                        s = getString(R.string.track_has_no_title);
                    }
                    v.setText(s);
                }

                View vHeading = trackInfoView.findViewById(R.id.artist_heading);
                View vLine = trackInfoView.findViewById(R.id.artist_line);
                v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                vHeading = trackInfoView.findViewById(R.id.album_heading);
                vLine = trackInfoView.findViewById(R.id.album_line);
                v = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                vHeading = trackInfoView.findViewById(R.id.year_heading);
                vLine = trackInfoView.findViewById(R.id.year_line);
                v = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoYear);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                vLine = trackInfoView.findViewById(R.id.shoutcast_line);
                v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                vHeading = trackInfoView.findViewById(R.id.description_heading);
                vLine = trackInfoView.findViewById(R.id.description_line);
                v = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoDescription);
                        v.setVisibility(View.VISIBLE);

                        // The saved scroll is applied in a posted runnable so it runs after the
                        // newly set description has been laid out and there is content to scroll
                        // into.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Chooses a loader for pendingItem: live streams fetch their status page unless it is
            // the URL that last failed as bad HTML, which gets empty stream info at once; other
            // items read embedded metadata, from an asset file descriptor for assets and by URL
            // otherwise.
            case TYPE_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            // Storing the item again keeps it available to onSaveInstanceState
                            // while the loader runs.
                            pendingItem = item;
                            StreamInfoTask.LoadListener l = new StreamInfoTask.LoadListener() {
                                @Override
                                public void onLoaded(TrackMetadata2 result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only ERROR_BAD_HTML (a page without a status line) marks a bad
                                    // 7.html.
                                    if (code == StreamInfoTask.ERROR_BAD_HTML)
                                        lastBadHtml = url;
                                }
                            };
                            // The loader is stored in loadTask so cancelling the progress dialog
                            // or destroying the activity can stop it.
                            StreamInfoTask s = new StreamInfoTask(l);
                            loadTask = s;
                            String[] urls = new String[1];
                            urls[0] = item.uri;
                            s.execute(urls);
                        } else {
                            showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                        }
                    } else {
                        pendingItem = item;
                        // Fills the info fields from the metadata, using empty strings for a null
                        // result, clears the loader state, swaps the progress dialog for the info
                        // dialog and logs the event.
                        MetadataCallback l = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                loadTask = null;
                                pendingItem = null;
                                removeDialog(TYPE_GETTING_TRACK_INFO);
                                trackInfoTitle = item.title;
                                trackInfoArtist = metadata != null ? metadata.artist : "";
                                trackInfoAlbum = metadata != null ? metadata.album : "";
                                trackInfoYear = metadata != null ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TYPE_TRACK_INFO);
                                Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                            }
                        };
                        if (item.isAsset()) {
                            MetadataLoadTask m = new MetadataLoadTask(l);
                            loadTask = m;
                            try {
                                String name = item.uri;
                                // The asset path is the playlist folder plus the URI, so folder
                                // "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
                                // folder leaves the URI as the path.
                                String folder = (mediaPlaylist != null) ? mediaPlaylist.folder : null;
                                String path = name;
                                if ((folder != null) && (!"".equals(folder))) {
                                    path = folder + "/" + name;
                                }
                                m.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable(){
                                        public void run() {
                                            removeDialog(TYPE_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio68922.this, R.string.track_info_error_message, Toast.LENGTH_LONG).show();
                                            Analytics.trackEvent("Radio", "Show Track Info (error opening asset in onPrepareDialog)", item.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask t = new RemoteInfoTask(l);
                            loadTask = t;
                            String[] urls = new String[1];
                            urls[0] = item.uri;
                            t.execute(urls);
                        }
                    }
                } else {
                    // With no item there is nothing to load, so the progress dialog is removed
                    // through a posted runnable and an error toast is shown.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable(){
                            public void run() {
                                removeDialog(TYPE_GETTING_TRACK_INFO);
                                Toast.makeText(Radio68922.this, R.string.track_info_error_message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission and name the sound type; on a grant
     * the parked track index is used. The pending fields are cleared after any result, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the screen comes back from being stopped with an expandable playlist, the ad state is
     * reset and the manager's status decides the next step: EXPANDED expands the playlist again,
     * SAVED reloads it with a 24-hour maximum age, and any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        boolean isExpandable = playlistExpandable;
        if (isExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio68922_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate restores. The dialog's scroll offset is read from the live
     * ScrollView only while info is showing; otherwise no offset is written and restoring falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);

        // Save the item we're currently getting track info for.
        if (pendingItem != null) {
            savedInstance.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstance.putString("LastBad7Html", lastBadHtml);

        savedInstance.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    savedInstance.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstance.putString("TrackInfoTitle", trackInfoTitle);
        savedInstance.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstance.putString("TrackInfoArtist", trackInfoArtist);
        savedInstance.putString("TrackInfoYear", trackInfoYear);
        savedInstance.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstance.putString("TrackInfoDescription", trackInfoDescription);

        savedInstance.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstance.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstance.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstance.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService unless a bind is done or requested, binds AudioCacheService, registers
     * the receivers for service, ringtone and playlist-manager broadcasts on the local broadcast
     * manager, then redraws the playback area. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Despite its name, this only means no bind to AudioService exists or is pending.
        boolean runningInBackground = !serviceBound && !bindRequested;
        if (runningInBackground) {
            bindRequested = true;

            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound holds bindService's result, so a bind that fails is tried again on the
            // next start.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop nulls them after unregistering, so each
        // start leaves exactly one of each registered.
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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68922.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Returns at once unless a service is known and playing this playlist.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, unbinds both services, unregisters the receivers, and drops held views so
     * they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && (!Radio68922_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while only bindRequested is set releases a bind whose connection has not
        // arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Nulling titleView also makes the next refreshPlaybackUi take the title from the service
        // again.
        titleView = null;
        seekBar = null;
        if (timeView != null) {
            // Stops the one-second progress updates posted on the time view.
            timeView.removeCallbacks(progressUpdater);
        }

        hideRefreshAction();
        // onServiceConnected starts the blink again while paused.
        if (blinker != null) {
            blinker.stop();
        }
        // The blink may have left the time text invisible, so it is made visible again.
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives colours picked for the toolbar; a background other than -1 also paints the controls
     * bar, and the foreground colour goes to applyThemeColors, which falls back to the theme for
     * -1.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        int newColor = bgColor;
        if (newColor != -1) {
            int controlsColor = newColor;

            toolbarColor = controlsColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(fgColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "Radio" lower-cased with "_event", that is "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Private preferences file where PLAYLIST_MODE and REPEAT_MODE are stored.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name and turns it back into the enum with valueOf, which
     * throws for a name that is not one of its constants. With nothing stored it takes the local
     * playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            Playlist playlist = mediaPlaylist;
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                AudioService as = audioService;
                if (as != null) {
                    mode = as.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * True only when the service is known and its playlist counts as the same as the local one by
     * isSamePlaylist; the broadcast receiver, prev/next and refreshPlaybackUi all key on it.
     */
    private boolean isPlayingThisPlaylist() {
        AudioService as = audioService;
        return ((as != null) &&
                (mediaPlaylist != null) &&
                (mediaPlaylist.isSamePlaylist(as.getPlaylist())));
    }

    /**
     * A device without a TelephonyManager is treated as having a phone; one reporting
     * PHONE_TYPE_NONE is not, and then ringtones are refused.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * False for a null URL or the URL that last failed as bad HTML; true lets the status page be
     * requested from the network.
     */
    private boolean isNewBadHtml(String url) {
        if ((url != null) && (!url.equals(lastBadHtml))) {
            return true;
        }
        return false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. It first hands
     * the manager an empty playlist carrying this screen's path, id and modes, then sends an
     * EXPAND intent with the array resource ids, the JSON file name and SAVE_AFTER_EXPANDING set.
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast later hides the progress shown here.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app378077.Radio68922.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68922_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68922/radio_playlist_378077_396765_68922";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio68922_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68922_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68922_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68922_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68922_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68922_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Parks the request, explains why the permission is needed, and on OK opens the system screen
     * for this package's write-settings permission with request code 50, from which
     * onActivityResult resumes. The negative button, dismissal or cancelling clear the parked
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permissionRationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI tells the settings screen which app the permission is
                        // for.
                        Uri uri = Uri.parse("package:com.mivorio.dev396765.app378077");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(permissionRationale, listener, cancelListener);
    }

    /**
     * Second gate for setting a sound: it needs WRITE_EXTERNAL_STORAGE. When that is held the
     * sound is set at once and the parked request cleared; when not, it either shows a rationale
     * first or requests directly, passing the request code so onRequestPermissionsResult maps 1, 2
     * and 3 back to ringtone, notification and alarm.
     */
    private void setRingtoneWithPermission(int requestCode, int trackNumber) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNumber;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Radio68922.this, permissions, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(permissionRationale, listener, cancelListener);
            } else {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(Radio68922.this, permissions, requestCode);
            }
        } else {
            // Codes outside 1 to 3 set nothing but still clear the parked request.
            switch (requestCode) {
                case 1:
                    setRingtoneOfType(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, listener)
                .setNegativeButton(R.string.cancel_button, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Sends a LOAD request for the saved JSON file together with the maximum age in milliseconds;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev396765.app378077.Radio68922.PlaylistManager.action.LOAD", null, this, Radio68922_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68922_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(playlistIntent);
    }

    /**
     * Shows mediaPlaylist in the list, creating the adapter the first time and swapping its
     * playlist after that, scrolls to the row stored by savePlaybackState, and handles a pending
     * autoplay request.
     */
    private void updatePlaylistView() {
        RecyclerView v = recyclerView;
        if (v == null) {
            return;
        }
        if (v.getAdapter() == null) {
            // The adapter gets this activity as context and as its click and menu listener,
            // together with the radio row layout.
            AudioListAdapter a = new AudioListAdapter(this, this, this, mediaPlaylist, R.layout.audio_list_row_radio68922);
            v.setAdapter(a);
        } else {
            AudioListAdapter a = (AudioListAdapter) v.getAdapter();
            if (a != null) {
                a.setPlaylist(mediaPlaylist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (mediaPlaylist != null) {
            if (audioService != null) {
                // An explicit track starts only when the service is stopped, or paused on a
                // different playlist, so it does not interrupt this playlist; either way the
                // request is consumed. For example, a service paused on this same playlist stays
                // paused and autoPlayTrack is still reset to -1.
                if (autoPlayTrack >= 0) {
                    boolean playlistChanged = !mediaPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (playlistChanged))) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        boolean playlistChanged = !mediaPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if ((audioService.isStopped()) || ((audioService.isPaused()) && (playlistChanged))) {
                            playTrack(0);
                        }

                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, then stores its name synchronously with commit and shows the message when there is
     * one.
     */
    private void setShuffleMode(Playlist.ShuffleMode s, String msg) {
        if (mediaPlaylist != null) {
            mediaPlaylist.shuffleMode = s;
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = s;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", s.name());
                edit.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Repeat goes through the service's setter but straight into the local playlist's field, and
     * is stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode r, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(r);
        }
        if (mediaPlaylist != null) {
            mediaPlaylist.repeatMode = r;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", r.name());
                edit.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Stores the first fully visible row (0 if none is fully visible) plus, with a playlist, its
     * playback state name and current index in this activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (mediaPlaylist != null) {
                    editor.putString("playerState", mediaPlaylist.playbackState.name());
                    editor.putInt("currentTrack", mediaPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Shows pause instead of play only when the caller reports playing and the service is on this
     * playlist; anything else shows play.
     */
    private void updatePlayPauseVisibility(boolean wasPlaying) {
        boolean playing = wasPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Final checks before SetRingtoneService is started: external storage must be mounted, the
     * index must name an item, live streams are refused, and a ringtone needs a phone. The item,
     * the playlist folder and the RingtoneManager type travel in the intent, and each refusal
     * shows a toast naming the sound type.
     */
    private void setRingtoneOfType(final int trackIndex, final int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Radio68922.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (mediaPlaylist != null) {
            AudioItem audioItem = (mediaPlaylist.isValidIndex(trackIndex)) ? mediaPlaylist.getItem(trackIndex) : null;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(Radio68922.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                boolean phoneAvailable = isPhoneAvailable();
                boolean ringtoneUnavailable = (!phoneAvailable) && (type == RingtoneManager.TYPE_RINGTONE);
                if (ringtoneUnavailable) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", audioItem);
                setRingtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", mediaPlaylist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);

                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; only ringtone, notification and alarm are
     * accepted, and any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Looks the time view up on first use and skips the update when the layout has none.
     */
    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so it is still
     * saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Before the SAVE intent is sent, the playlist is set as the manager's current one, and the
     * request names the same JSON file the load requests use.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app378077.Radio68922.PlaylistManager.action.SAVE", null, this, Radio68922_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68922_playlist.json");
        Radio68922_PlaylistManager.setCurrentPlaylist(mediaPlaylist);
        startService(saveIntent);
    }

    /**
     * Reuses one Toast, created empty on first use; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                String text = "";
                toast = Toast.makeText(this, text, duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Moves the local cursor to the track, then, when the adapter has that item and the service is
     * known, hands over the playlist, turns autoplay off and starts playing that index; without a
     * service only the cursor moves. titleView is nulled so the next UI refresh takes the title
     * from the service, and if the connection has dropped the play intent is also used to bind
     * again.
     */
    private void playTrack(int trackIndex) {
        if (mediaPlaylist != null) {
            mediaPlaylist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter a = recyclerView.getAdapter();
        AudioItem audioItem = (a != null) ? (AudioItem) ((AudioListAdapter) a).getItem(trackIndex) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(mediaPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * in progressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action and drops any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Picks the control tint: a colour other than -1 is used as is, otherwise the toolbar theme's
     * primary colour when the theme attribute resolves, else the current value stays. The accent
     * of the same theme becomes secondaryColor. Play, pause and stop icons are tinted with SRC_IN,
     * which keeps each icon's shape but replaces its colours, and the title and time texts take
     * the same colour.
     */
    private void applyThemeColors(int fromBitmap) {
        if (fromBitmap != -1) {
            toolbarColorValue = fromBitmap;
        } else {
            int d = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (d != 0) {
                fromBitmap = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, d));
                toolbarColorValue = fromBitmap;
            }
        }
        secondaryColor = toolbarColorValue;
        int d = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (d != 0) {
            int userColor = ThemeUtils.getThemeStyle(this, d);
            secondaryColor = ThemeUtils.getAccentColor(userColor, toolbarColorValue);
        }

        ImageView control = (ImageView) findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView) findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(toolbarColorValue);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(toolbarColorValue);
        }

        control = (ImageView) findViewById(R.id.stop);
        if (control != null) {
            control.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws the playback area from the service, only while it plays this playlist. A null
     * titleView acts as a request to fetch the now-playing text, position -1 shows as "0:00", and
     * while playing the progress updates are rescheduled one second out, removing any earlier post
     * first so only one chain runs.
     */
    private void refreshPlaybackUi() {
        AudioService as = audioService;
        if ((as == null) || (!isPlayingThisPlaylist())) {
            return;
        }
        if (as.hasTrack()) {
            if (titleView == null) {
                setTrackTitle(as.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            String timeText = "0:00";
            if (pos != -1) {
                timeText = TimeFormatter.format(pos);
            }
            setTimeText(timeText);
            if ((audioService.isPlaying()) &&
                    (timeView != null)) {
                timeView.removeCallbacks(progressUpdater);
                timeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseVisibility(as.isPlaying());
    }

    // Hands the given playlist to the service, keeping the service's current track position where it still applies.
    private void setCurrentPlaylistState(Playlist playlist) {
        // Nothing happens without a service and a playlist. If the service's playlist differs from
        // mediaPlaylist but counts as the same playlist, the service's position carries over; for
        // example, a current track that moved from index 4 to 2 in the new list is found by
        // indexOf and index 2 becomes current. A different playlist returns early and leaves the
        // service untouched.
        if ((audioService != null) && (playlist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(mediaPlaylist)) {
                    if (!current.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is used only if the item there is still the one it
                    // is playing; otherwise, or at -1, the new playlist is searched by item and
                    // then by URI, and with no current item the index stays -1 so nothing is
                    // changed.
                    if ((index == -1) || (!AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the playlist before it is handed
                // back to the service.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns playlist-manager broadcasts into screen state: loaded and expanded playlists replace
     * mediaPlaylist, a failed load falls back to expanding from resources, and expand errors end
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to attach is decided before mediaPlaylist is replaced: the service must
                // have no playlist or already be on this one.
                boolean attachedToService = false;
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(mediaPlaylist)))) {
                    attachedToService = true;
                }

                // A newly loaded playlist starts with repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode r = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode s = getPlaylistMode();
                Playlist p = Radio68922_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    mediaPlaylist = p;
                    mediaPlaylist.repeatMode = r;
                    mediaPlaylist.shuffleMode = s;
                    setCurrentPlaylistState(mediaPlaylist);
                    updatePlaylistView();
                    // The adopted playlist is written back to the JSON file.
                    savePlaylist();
                    if (attachedToService) {
                        audioService.setPlaylist(mediaPlaylist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if ((isPlayingThisPlaylist())
                                && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            // A paused service on this playlist starts the blinking time again.
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio68922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio68922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachedToService = false;
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(mediaPlaylist)))) {
                    attachedToService = true;
                }

                Playlist.RepeatMode r = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode s = getPlaylistMode();
                Playlist p = Radio68922_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    mediaPlaylist = p;
                    mediaPlaylist.repeatMode = r;
                    mediaPlaylist.shuffleMode = s;
                    setCurrentPlaylistState(mediaPlaylist);
                    // No save here; the EXPAND request from refreshPlaylist carries
                    // SAVE_AFTER_EXPANDING.
                    updatePlaylistView();
                    if (attachedToService) {
                        audioService.setPlaylist(mediaPlaylist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev396765.app378077.Radio68922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.Radio68922.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into PlaylistStatus; only ERROR_EXPANDING ends
                // the refresh progress, while loading and saving errors change nothing here.
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                }
            }
        }
    }

    /**
     * Connection for AudioService, bound in onStart and playTrack and released in onStop.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // On connect the service reference comes out of the binder, the playback area is redrawn
        // and a paused service on this playlist starts the blinking time. If the service holds a
        // non-empty copy of this playlist, that copy replaces mediaPlaylist so screen and service
        // share one cursor; an empty or missing service playlist is replaced by the local one. A
        // pending autoplay request runs last.
        @Override
        public void onServiceConnected(ComponentName cn, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if ((mediaPlaylist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                if ((p != null) && (p.size() != 0)) {
                    boolean setPlaying = mediaPlaylist.isSamePlaylist(p);
                    if (setPlaying) {
                        mediaPlaylist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            ((AudioListAdapter) a).setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(mediaPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit autoplay track wins over the play-first-track flag and both are
                // cleared after use; here the track plays whatever the service is doing, unlike
                // the stopped-or-paused test in updatePlaylistView.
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

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName cn) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once the cache service connects it gets its current cache file and a load request for
        // this screen's cache data, then a CacheSyncTask reconciles the playlist with it in the
        // background.
        @Override
        public void onServiceConnected(ComponentName cn, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio68922_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio68922.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            trackInfoTask = null;
        }
    };

    /**
     * Receives the loader's result; the work is posted to uiHandler, so it runs on the main thread
     * whichever thread delivered the result. Real stream info (anything but the shared empty
     * instance, compared by identity) adds the current song under the title after two line
     * separators and a section with online status and listener, peak, maximum and bitrate lines;
     * otherwise only the title is shown. The progress dialog is then swapped for the info dialog.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata2 result) {
        loadTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            final AudioItem _item = item;
            final TrackMetadata2 _result = result;
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(TYPE_GETTING_TRACK_INFO);
                    String shoutcast;
                    if ((_result != null) && (_result != TrackMetadata2.getEmptyStreamInfo())) {
                        String newline = System.getProperty("line.separator");
                        String txt = _result.getSongTitle();
                        if (txt.length() > 0) {
                            trackInfoTitle = _item.title + newline + newline + txt;
                        } else {
                            trackInfoTitle = _item.title;
                        }

                        // A status of 0 reads as offline, any other value as online.
                        shoutcast = getString(_result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = shoutcast + newline + getString(R.string.metadata_current_listeners, _result.currentListeners, _result.uniqueListeners);
                        shoutcast = shoutcast + newline + getString(R.string.metadata_peak_listeners, _result.peakListeners);
                        shoutcast = shoutcast + newline + getString(R.string.metadata_max_listeners, _result.maxListeners);
                        shoutcast = shoutcast + newline + getString(R.string.metadata_bitrate, _result.bitrate);
                    } else {
                        trackInfoTitle = _item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = _item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TYPE_TRACK_INFO);
                    // The analytics label reflects whether this URL is the one last marked as bad
                    // HTML.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(_item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Mirrors service broadcasts on the screen, ignoring all of them while the service plays
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Preparing and Playing stop the blink and show pause; Paused shows play and
                // starts the blink; Stopped resets the seek bar and time to 0:00, shows play, and
                // blanks the title unless it reads no_track. The list is redrawn after each state
                // change so rows reflect the new state.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if ((blinker != null) && (timeView != null)) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        if ((blinker != null) && (timeView != null)) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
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
                        updatePlayPauseVisibility(false);
                        if ((blinker != null) && (timeView != null)) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when it is held and rewrite the time text in
                // both cases.
                int pos;
                if (seekBar != null) {
                    pos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    setTimeText(TimeFormatter.format(pos));
                } else {
                    pos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string; a real text arriving while the
                // service is stopped blanks the title instead, unless no_track is showing.
                String title = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // An error replaces the title with the service's message.
                String msg = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    /**
     * Each tick flips the time text between visible and invisible using blinkVisible; onStop and
     * the non-paused states stop it and make the text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reconciles cache records with the playlist off the main thread and reports whether anything
     * changed, so the list is redrawn only when needed. The radio field must be set before
     * execute, since doInBackground reads the activity's playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio68922 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;
            Playlist p = radio.mediaPlaylist;
            if ((p != null) && (radio.cacheService != null)) {
                String storageState = Environment.getExternalStorageState();
                // Storage counts as readable when mounted read-write or read-only; when it is not,
                // every cached record fails the file check below.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean canQueueDownloads = NetworkState.isDownloadAllowed();

                AudioService as = radio.audioService;
                if (as != null) {
                    boolean playlistChanged = !p.isSamePlaylist(as.getPlaylist());

                    // isCurrentItem only matters when the service is on this playlist; with a
                    // changed playlist the later uses either skip it or stop playing states
                    // regardless.
                    AudioItem curItem = !playlistChanged ? as.getCurrentItem() : AudioItem.empty();

                    int nTracks = p.size();
                    for (int i = 0; (i < nTracks) && (!isCancelled()); i++) {
                        AudioItem audioItem = p.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(curItem);
                            if (radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                // A record marked cached whose file is gone or unreadable is
                                // marked uncached; a DOWNLOADED record becomes cached when its
                                // file exists and drops to NONE when not.
                                if (cacheItem.cached) {
                                    boolean valid = (storageReadable) &&
                                            (radio.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (!valid) {
                                        radio.cacheService.setItemCached(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = (storageReadable) &&
                                            (radio.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (valid) {
                                        radio.cacheService.setItemCached(uri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are queued again only when the network allows
                                // downloads and the item is downloadable and not live.
                                if ((canQueueDownloads) &&
                                        (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) &&
                                            (!audioItem.type.isLiveStream())) {
                                        radio.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record is set to STOPPED unless it is
                                    // the service's current item on this same playlist, which
                                    // clears states left over from earlier playback.
                                    boolean shouldStop = false;
                                    if (!playlistChanged) {
                                        if (!isCurrentItem) {
                                            shouldStop = true;
                                        }
                                    } else {
                                        shouldStop = true;
                                    }
                                    if (shouldStop) {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // The current item then takes the live state: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped service leaves its
                            // record alone.
                            if (!playlistChanged) {
                                if (isCurrentItem) {
                                    if (as.isPlaying()) {
                                        if (as.isStreaming()) {
                                            radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        refresh = true;
                                    } else if (as.isPaused()) {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playing states are left as
                    // they are.
                    int nTracks = p.size();
                    for (int i = 0; (i < nTracks) && (!isCancelled()); i++) {
                        AudioItem audioItem = p.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean valid = (storageReadable) &&
                                            (radio.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (!valid) {
                                        radio.cacheService.setItemCached(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = (storageReadable) &&
                                            (radio.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (valid) {
                                        radio.cacheService.setItemCached(uri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed result that onPostExecute unboxes.
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Skips the redraw when cancelled, as onStop does, and otherwise redraws only if
         * doInBackground changed a record.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (isCancelled()) {
                return;
            }
            if ((changed)
                    && (radio.recyclerView != null)) {
                RecyclerView.Adapter a = radio.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean blinkVisible;

    private Playlist mediaPlaylist;

    /**
     * Created together with the activity on the main thread, so runnables posted to it run there;
     * showTrackInfo and the dialog error paths use it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Polls the service position once a second while it plays: updates the seek bar when held and
     * the time text, shows "0:00" for -1, and reposts itself only while playing, so the chain ends
     * on pause or stop. It posts through the seek bar when one is held, otherwise through the time
     * view.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
